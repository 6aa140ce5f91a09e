/*
 * Drives a node-based menu scene in two phases of tick. First, six calls load sprites, the image
 * table, fonts, menu arrows and the node table, one step per call. After that, every transition
 * sets nextNode, and the loop in tick spreads group loading, image loading and menu building over
 * later calls while loading is true. Then it finishes the move, updating the return stack and the
 * current row, pair or menu data. goToNode turns board and menu results into nextNode and keeps
 * the return stack. paint draws a progress bar while loading, and onKey ignores input until
 * loading ends.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTotem extends Scene {
	
	/**
	 * When not loading, tick sleeps for whatever is left of this many milliseconds; for example,
	 * interval 30 sleeps 50 ms, and an interval of 80 or more does not sleep.
	 */
	private static final int		CHECK_INTERVAL = 80;
	
	// 场景状态
	private boolean					initialized;			// 初始化完毕
	/**
	 * Created in loading step 4, so onKey and onAction check it for null in case they run before
	 * that step.
	 */
	private GameScreen				board;					// 数据
	
	// 节点数据
	private int						dataId;
	/**
	 * Target node for each command node, read as two big-endian bytes; two 0xFF bytes sign-extend
	 * to -1, which goToNode treats as no transition.
	 */
	private int[]					nodeTargets;			// 节点目标
	/**
	 * Byte offset of each node's record in the node data, indexed by node id across menu, row and
	 * pair ranges.
	 */
	private int[]					offsets;				// 节点偏移
	/**
	 * Group id per node, read as a signed byte, so 0xFF gives -1, meaning the node has no group;
	 * transitions compare these to decide what to release and load.
	 */
	private int[]					nodeIds;				// 节点编号
	private int						currentNode			= -1;
	/**
	 * Pending transition target; -1 means none, and the loop in tick runs until it returns to -1.
	 */
	private int						nextNode			= -1;
	
	// 选项菜单（节点数据中的菜单）
	private OptionMenu				currentMenu;			// 当前选项菜单
	/**
	 * Set only while the current node is a row node; a -2 command goes to its first entry.
	 */
	private int[]					rowTargets;				// 当前无选择选项对应的编号
	/**
	 * Two entries for the current pair node, checked right after changeScreen.
	 */
	private int[]					pairTargets;			// 条件选项对应的编号
	/**
	 * Menus are built lazily, indexed by node id below typeCount, and set back to null when their
	 * group is left.
	 */
	private OptionMenu[]			menus;					// 选项菜单列表
	/**
	 * Flat pairs of key value and target node per menu, or null when the menu binds no keys.
	 */
	private int[][]					menuEvents;				// 选项菜单返回值对应的事件
	private int[][]					rowData;				// 行数据
	private int[][]					pairData;				// 对子数据（条件判断）
	/**
	 * Node ids form three ranges: menus [0, typeCount), rows from rowBase, pairs from pairBase;
	 * for example, typeCount 10, rowCount 3 and pairCount 2 give rows 10..12 and pairs 13..14.
	 */
	private int						typeCount;
	private int						rowBase;
	private int						rowCount;
	private int						pairBase;
	private int						pairCount;
	
	// 当前状态
	private boolean					jumping;				// 跳转进入时重置菜单选择
	/**
	 * When true, goToNode pushes currentNode before jumping, so -3 can come back to it.
	 */
	private boolean					returnable;				// 是否记录返回节点
	/**
	 * Sized to the total node count, and unwound in tick whenever a node already on it is entered
	 * again.
	 */
	private int[]					stack;					// 返回按钮堆栈
	private int						stackTop;
	
	// 状态信息
	private boolean					loading;				// 正在加载
	
	// 全局精灵
	public static Sprite			mainSheet;
	public static Sprite			subSheet;
	
	// 全局字体
	private TextFont				smallStyle;				// 普通
	private TextFont				largeStyle;				// 粗体
	public static TextFont			activeStyle;			// 当前字体
	
	// 进度信息
	private int						stepTotal;				// 总步骤数
	/**
	 * Shared by the startup loader and the transition loader; paint uses it with stepTotal for
	 * progress.
	 */
	private int						stepIndex;				// 步骤序号
	
	// 需要更新的内容
	private int						moveCount;				// 移动步骤数
	private int						actionCount;			// 执行命令个数
	/**
	 * Menu node ids still to build, one per loading step after the move and action steps.
	 */
	private int[]					pendingActions;			// 加载菜单ID的数组
	
	/**
	 * Each call does at most one loading step and then returns, so paint can show progress between
	 * steps.
	 */
	public final void tick(int interval) {
		try {
			// 初始化场景
			if (!initialized && !loading) {
				// The first call only arms the loader; steps 0 to 4 do work, and step 5 only
				// advances the counter.
				stepTotal = 6;
				stepIndex = 0;
				loading = true;
				return;
			} else if (!initialized && stepIndex < stepTotal) {
				switch (stepIndex) {
				case 0: {
					// 加载精灵
					Sprite.loadSprites();
					mainSheet = new Sprite(Sprite.loadFrameData(458758), true);
					subSheet = new Sprite(Sprite.loadFrameData(458756), true);
					break;
				}
				case 1: {
					// 加载图像表
					byte[] buf = Assets.loadBytes(524290);
					int offset = 0;
					// The first byte is the entry count, read signed, so a count of 0x80 or more
					// runs no iterations; each entry takes 10 bytes.
					for (int i = buf[offset++]; i > 0; --i) {
						byte type = buf[offset++];
						// Four bytes, big-endian, and only the last is masked, so four 0xFF bytes
						// read as -1.
						int index = (buf[offset++] << 24) | (buf[offset++] << 16) | (buf[offset++] << 8) | (buf[offset++] & 0xFF);
						int id = (buf[offset++] << 24) | (buf[offset++] << 16) | (buf[offset++] << 8) | (buf[offset++] & 0xFF);
						byte flag = buf[offset++];
						// Entries with index -1 are skipped, and id -1 registers a null image;
						// otherwise the sprite image is tried first, then Assets.
						if (index != -1) {
							Image image = null;
							if (id != -1 && (image = Sprite.loadImage(id)) == null) {
								image = Assets.loadImage(id);
							}
							Assets.setImage(type, index, image, flag);
						}
					}
					break;
				}
				case 2: {
					// 在这里加载字体
					try {
						Font small = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						Font large = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
						smallStyle = new TextFont(small, 0x000000, 0xFFFFFFFF);
						largeStyle = new TextFont(large, 0xFFFFFF, 0x00000000);
						activeStyle = largeStyle;
						OptionMenu.defaultFont = largeStyle;
						OptionMenu.highlightFont = smallStyle;
						OptionMenu.titleFont = largeStyle;
					} catch (IOException ex) {}
					break;
				}
				case 3: {
					// 初始化菜单
					short[][] upFrames = Sprite.loadFrameArray(new int[] { 458802, 458798, 458800 });
					short[][] downFrames = Sprite.loadFrameArray(new int[] { 458797, 458793, 458795 });
					Sprite upArrow = new Sprite(upFrames, true);
					Sprite downArrow = new Sprite(downFrames, true);
					OptionMenu.upArrow = upArrow;
					OptionMenu.downArrow = downArrow;
					// Space is the tallest frame plus 2 pixels; frame heights 5, 7 and 6 give 9.
					OptionMenu.upArrowSpace = 0;
					for (int i = 0; i < upArrow.getFrameCount(); ++i) {
						upArrow.setFrame(i, -1, true);
						OptionMenu.upArrowSpace = Math.max(OptionMenu.upArrowSpace, upArrow.getHeight() + 2);
					}
					OptionMenu.downArrowSpace = 0;
					for (int i = 0; i < downArrow.getFrameCount(); ++i) {
						downArrow.setFrame(i, -1, true);
						OptionMenu.downArrowSpace = Math.max(OptionMenu.downArrowSpace, downArrow.getHeight() + 2);
					}
					break;
				}
				case 4: {
					// 加载节点数据
					board = new GameScreen();
					// Layout: count byte, count two-byte targets, one skipped byte, three range
					// counts, one id byte per node, one two-byte offset per node, then the start
					// node.
					dataId = 65541;
					byte[] data = Assets.loadBytes(dataId);
					int count = data[0] & 0xFF;
					int offset = 1;
					nodeTargets = new int[count];
					for (int i = 0; i < count; ++i) {
						nodeTargets[i] = (data[offset++] << 8) | (data[offset++] & 0xFF);
					}
					// 这儿不要忘了跳过对象数
					offset++;
					// 动态菜单分为3种类型
					typeCount = data[offset++] & 0xFF;
					rowBase = typeCount;
					rowCount = data[offset++] & 0xFF;
					pairBase = rowBase + rowCount;
					pairCount = data[offset++] & 0xFF;
					int nodeCount = typeCount + rowCount + pairCount;
					nodeIds = new int[nodeCount];
					for (int i = 0; i < nodeCount; ++i) {
						// 编号
						nodeIds[i] = data[offset++];
					}
					offsets = new int[nodeCount];
					for (int i = 0; i < nodeCount; ++i) {
						offsets[i] = (data[offset++] << 8) | (data[offset++] & 0xFF);
					}
					// The start node becomes the pending target, so the first tick after startup
					// enters it.
					nextNode = data[offset] & 0xFF;
					menus = new OptionMenu[typeCount];
					menuEvents = new int[typeCount][];
					// 数据
					rowData = new int[rowCount][];
					pairData = new int[typeCount][];
					// 预读取
					int node = typeCount;
					for (int i = 0; i < rowCount; ++i, ++node) {
						loadRowData(node);
					}
					for (int i = 0; i < pairCount; ++i, ++node) {
						loadPairData(node);
					}
					// 状态
					stack = new int[typeCount + pairCount + rowCount];
					stackTop = 0;
					returnable = false;
					break;
				}
				default:
					break;
				}
				++stepIndex;
				return;
			} else if (!initialized) {
				// The third branch only marks startup done, so normal processing begins on the
				// next call.
				initialized = true;
				loading = false;
				return;
			}
			// A screen state other than -1 requests a node: states 0 and 1 pick one by current
			// index 0 to 9, and states 2 and 3 pick a fixed node.
			if (board.getScreenState() != -1) {
				switch (board.getScreenState()) {
				case 0:
				case 1:
					switch (board.getCurrentIndex()) {
					case 0:
						nextNode = 15;
						break;
					case 1:
						nextNode = 24;
						break;
					case 2:
						nextNode = 23;
						break;
					case 3:
						nextNode = 22;
						break;
					case 4:
						nextNode = 21;
						break;
					case 5:
						nextNode = 20;
						break;
					case 6:
						nextNode = 19;
						break;
					case 7:
						nextNode = 18;
						break;
					case 8:
						nextNode = 17;
						break;
					case 9:
						nextNode = 16;
						break;
					}
					break;
				case 2:
					nextNode = 14;
					break;
				case 3:
					nextNode = 29;
					break;
				}
			}
			// 更新游戏状态
			while (nextNode != -1) {
				Assets.flush();
				if (!loading) {
					Assets.reset();
				}
				if (this.currentNode == 0 && this.nextNode == 14) {
					OptionMenu.pendingSelect = true;
				}
				// Moving from node 14 to nodes 51 to 60 sets pendingOption to nextNode minus 51;
				// for example, 55 gives 4.
				if (currentNode == 14 && (nextNode == 51 || nextNode == 52 || nextNode == 53 || nextNode == 54 || nextNode == 55
						|| nextNode == 56 || nextNode == 57 || nextNode == 58 || nextNode == 59 || nextNode == 60)) {
					switch (nextNode) {
					case 51:
						OptionMenu.pendingOption = 0;
						break;
					case 52:
						OptionMenu.pendingOption = 1;
						break;
					case 53:
						OptionMenu.pendingOption = 2;
						break;
					case 54:
						OptionMenu.pendingOption = 3;
						break;
					case 55:
						OptionMenu.pendingOption = 4;
						break;
					case 56:
						OptionMenu.pendingOption = 5;
						break;
					case 57:
						OptionMenu.pendingOption = 6;
						break;
					case 58:
						OptionMenu.pendingOption = 7;
						break;
					case 59:
						OptionMenu.pendingOption = 8;
						break;
					case 60:
						OptionMenu.pendingOption = 9;
						break;
					}
				}
				// 开始更新逻辑
				if (!loading) {
					int oldMapNode = -1;
					if (currentNode != -1) {
						oldMapNode = nodeIds[currentNode];
					}
					int newMapNode = nodeIds[nextNode];
					// 小地图更新逻辑
					if (currentNode != -1) {
						// 更新输入值
						if (-1 != oldMapNode) {
							// Resources are released only when the group changes to one that does
							// not share with it, and the old group's cached menus are dropped so
							// they are rebuilt on return.
							if (oldMapNode != newMapNode && !GameScreen.sharesGroup(oldMapNode, newMapNode)) {
								board.releaseResources(oldMapNode, newMapNode);
								// 清除缓存
								for (int i = 0; i < this.nodeIds.length; ++i) {
									if (this.nodeIds[i] == oldMapNode && isMenuNode(i) && menus[i] != null) {
										menus[i] = null;
									}
								}
							}
						} else {
							// A node without a group drops only its own cached menu.
							if (isMenuNode(currentNode) && menus[currentNode] != null) {
								menus[currentNode] = null;
							}
						}
						board.unloadImages(currentNode);
						currentMenu = null;
						rowTargets = null;
						pairTargets = null;
						Assets.flush();
					}
					stepTotal = 0;
					moveCount = 0;
					// When the group changes, unbuilt menus in the new group that are the target
					// or returnable are queued; the two passes count them first so the array is
					// sized exactly.
					if (newMapNode != -1 && newMapNode != oldMapNode) {
						// 加载与移动相关的数据
						if (!GameScreen.sharesGroup(newMapNode, oldMapNode)) {
							moveCount = board.getGroupSteps(newMapNode);
						}
						// 更新待加载项
						int count = 0;
						for (int i = 0; i < this.nodeIds.length; ++i) {
							if (this.nodeIds[i] == newMapNode && isMenuNode(i) && menus[i] == null
									&& (i == this.nextNode || GameScreen.isReturnable(i))) {
								count++;
							}
						}
						pendingActions = new int[count];
						int idx = 0;
						for (int i = 0; i < this.nodeIds.length; ++i) {
							if (this.nodeIds[i] == newMapNode && isMenuNode(i) && menus[i] == null
									&& (i == this.nextNode || GameScreen.isReturnable(i))) {
								pendingActions[idx++] = i;
							}
						}
					} else {
						// 选择一般选项
						if (isMenuNode(this.nextNode) && menus[this.nextNode] == null) {
							pendingActions = new int[] { this.nextNode };
						} else {
							pendingActions = new int[0];
						}
					}
					actionCount = GameScreen.getScreenSteps(this.nextNode);
					// 明确运行状态
					stepTotal = moveCount + actionCount + pendingActions.length;
					if (stepTotal > 0) {
						Assets.release();
						GameScreen.lastCommand = -1;
						stepIndex = 0;
						loading = true;
						if (this.currentNode == 50) {
							GameCanvas.instance.showProgress(false, null);
						}
						if (this.currentNode == 30 || this.currentNode == 65540 || this.currentNode == 10) {
							GameCanvas.instance.showProgress(true, null);
						} else if (this.currentNode == 0 && this.nextNode == 1) {
							Assets.release();
							GameScreen.lastCommand = -1;
						}
						Assets.flush();
						return;
					}
				} else if (stepIndex < stepTotal) {
					// 继续更新
					if ((this.nextNode == 14 || this.nextNode == 15 || this.nextNode == 24 || this.nextNode == 23 || this.nextNode == 22
							|| this.nextNode == 21 || this.nextNode == 20 || this.nextNode == 19 || this.nextNode == 18 || this.nextNode == 17 || this.nextNode == 16)
							&& this.stepIndex == 0) {
						// For the listed target nodes, the canvas cache is cleared once, on the
						// first loading step.
						GameCanvas.instance.clearCache();
					}
					// Steps [0, moveCount) load the group, the next actionCount steps load images,
					// and the rest each build one menu; with counts 2, 1 and 3, step 4 builds
					// pendingActions[1].
					if (stepIndex < moveCount) {
						// 更新移动
						board.loadGroup(nodeIds[nextNode], stepIndex);
					} else if (stepIndex < moveCount + actionCount) {
						// 更新所有途中经过的选项的输入值
						board.loadImages(this.nextNode);
					} else {
						// 加载选项
						int id = pendingActions[stepIndex - moveCount - actionCount];
						// 加载数据
						byte[] data = Assets.loadBytes(dataId);
						// Menu record: item count, position bytes around it, value, text id, title
						// frames, highlight, top and bottom slots each followed by an event byte,
						// then the items.
						int offset = offsets[id];
						// 初始化
						OptionMenu menu = new OptionMenu();
						board.applyState(id, menu, 0);
						Vector events = new Vector();
						byte size = data[offset++];
						Image[][] imgs = new Image[1][];
						Sprite[] sprs = new Sprite[1];
						boolean[] lib = new boolean[1];
						{
							// 设置位置
							GameScreen.setPosition(menu, data[offset++], size, data[offset++]);
							// 设置值
							GameScreen.setValue(id, menu, data[offset++]);
							// 设置文本
							int textId = (data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF);
							String text = GameScreen.toDisplayText(Assets.getText(textId));
							// 设置标题图像
							lib[0] = false;
							// readFrame ORs into lib, so it is cleared before each call.
							offset = readFrame(data, offset, 1, imgs, sprs, lib);
							Image title = imgs[0] == null ? null : imgs[0][0];
							Sprite titleSpr = sprs[0];
							boolean useLib = lib[0];
							// 设置字体风格
							byte highlight = data[offset++];
							// Sprite titles go through the board, image titles through the static
							// helper; a label with neither text nor graphic is not added.
							if (useLib) {
								if (text != null || titleSpr != null) {
									board.addLabel(menu, text, titleSpr, highlight);
								}
							} else {
								if (text != null || title != null) {
									GameScreen.addImageLabel(menu, text, title, highlight);
								}
							}
							byte top = data[offset++];
							int eventId = data[offset++] & 0xFF;
							// Event byte 0xFF means the slot binds no key; otherwise it is stored
							// as a pair of slot value and target.
							if (eventId != 0xFF) {
								events.addElement(new int[] { top, eventId });
							}
							board.setSlot(menu, top, 0);
							byte bottom = data[offset++];
							eventId = data[offset++] & 0xFF;
							if (eventId != 0xFF) {
								events.addElement(new int[] { bottom, eventId });
							}
							board.setSlot(menu, bottom, 1);
						}
						// 设置选项
						for (int i = 0; i < size; ++i) {
							// The kind byte picks the item layout; kinds 2 and 3 are read only to
							// keep the offset aligned and add no item.
							byte kind = data[offset++];
							switch (kind) {
							case 0: {
								// 信息显示
								int textId = (data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF);
								String text = GameScreen.toDisplayText(Assets.getText(textId));
								// 读取图像
								lib[0] = false;
								offset = readFrame(data, offset, 3, imgs, sprs, lib);
								boolean useLib = lib[0];
								int eventId = data[offset++] & 0xFF;
								if (eventId == 0xFF) {
									eventId = -1;
								}
								if (useLib) {
									board.addText(id, menu, i, kind, text, eventId);
								} else {
									board.addTextIfAllowed(id, menu, i, kind, text, eventId);
								}
								break;
							}
							case 1: {
								// 条件判定
								int textId = (data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF);
								String text = GameScreen.toDisplayText(Assets.getText(textId));
								// 读取图像
								lib[0] = false;
								offset = readFrame(data, offset, 4, imgs, sprs, lib);
								Image[] images = imgs[0];
								boolean useLib = lib[0];
								// 选项内容
								int len;
								String[] values = new String[len = data[offset++] & 0xFF];
								for (int j = 0; j < len; ++j) {
									textId = (data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF);
									values[j] = GameScreen.toDisplayText(Assets.getText(textId));
								}
								// 读取图像
								lib[0] = useLib;
								offset = readFrame(data, offset, len, imgs, sprs, lib);
								useLib = lib[0];
								int eventId = data[offset++] & 0xFF;
								if (eventId == 0xFF) {
									eventId = -1;
								}
								if (useLib) {
									board.addChoice(id, menu, i, text, values, eventId);
								} else {
									board.addImageChoice(id, menu, i, text, images, values, eventId);
								}
								break;
							}
							case 2: {
								// 读取后不使用
								Assets.getText((data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF));
								lib[0] = false;
								offset = readFrame(data, offset, 4, imgs, sprs, lib);
								// Skips three trailing bytes so the next item starts at the right
								// offset.
								offset += 3;
								break;
							}
							case 3: {
								// 读取后不使用
								offset++;
								Assets.getText((data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF));
								Assets.getText((data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF));
								lib[0] = false;
								offset = readFrame(data, offset, 3, imgs, sprs, lib);
								// Skips two trailing bytes to stay aligned.
								offset += 2;
								break;
							}
							case 4: {
								// 信息显示（带有浮动框）
								int textId = (data[offset++] << 24) | (data[offset++] << 16) | (data[offset++] << 8) | (data[offset++] & 0xFF);
								String text = GameScreen.toDisplayText(Assets.getText(textId));
								// 读取图像
								lib[0] = false;
								offset = readFrame(data, offset, 1, imgs, sprs, lib);
								if (lib[0]) {
									// A kind 4 item is added as kind 1 with no event.
									board.addText(id, menu, i, 1, text, -1);
								} else {
									board.addTextIfAllowed(id, menu, i, 1, text, -1);
								}
								break;
							}
							}
						}
						// 位置
						board.applyState(id, menu, 1);
						// 分配内存
						board.layoutMenu(menu);
						menu.selectItemAt(0);
						menus[id] = menu;
						// 事件
						int[] keyEvents = null;
						// Events are flattened into pairs; for example, (3, 7) and (5, 9) become
						// [3, 7, 5, 9].
						if (events.size() > 0) {
							keyEvents = new int[events.size() << 1];
							for (int i = 0; i < events.size(); ++i) {
								int[] e = (int[]) events.elementAt(i);
								keyEvents[i << 1] = e[0];
								keyEvents[(i << 1) + 1] = e[1];
							}
						}
						menuEvents[id] = keyEvents;
					}
					++stepIndex;
					return;
				} else {
					// All steps are done, so control falls through to finish the move in this
					// pass.
					loading = false;
				}
				// 结束更新
				int oldNode = currentNode;
				currentNode = nextNode;
				nextNode = -1;
				// 处理堆栈
				for (int idx = stackTop; --idx >= 0;) {
					if (stack[idx] == currentNode) {
						stackTop = idx;
						break;
					}
				}
				// 设置新状态
				if (currentNode >= 0 && currentNode < typeCount + pairCount + rowCount) {
					// Menu node: a forward jump resets the selection to the first item, while a
					// return through -3 keeps it.
					if (currentNode < typeCount) {
						currentMenu = menus[currentNode];
						if (jumping) {
							currentMenu.selectItemAt(0);
						}
						board.applyState(currentNode, currentMenu, 2);
						currentMenu.clearSelection();
						board.applyState(currentNode, currentMenu, 3);
						// 选项处理
						returnable = GameScreen.isReturnable(currentNode);
					} else if (currentNode < typeCount + rowCount) {
						// Row data is reloaded if missing before it becomes the current row's
						// targets.
						if (rowData[currentNode - rowBase] == null) {
							loadRowData(currentNode);
						}
						rowTargets = rowData[currentNode - rowBase];
						returnable = GameScreen.isReturnable(currentNode);
					} else if (currentNode < typeCount + rowCount + pairCount) {
						if (pairData[currentNode - pairBase] == null) {
							loadPairData(currentNode);
						}
						pairTargets = pairData[currentNode - pairBase];
						// Pair nodes never push onto the return stack, since they forward at once.
						returnable = false;
					}
				}
				board.changeScreen(oldNode, currentNode, currentMenu);
				// A pair node is never shown: it forwards at once to pairTargets[0] when allowed,
				// otherwise to pairTargets[1]. A -1 entry means stay.
				if (pairTargets != null) {
					if (board.isCommandEnabled(currentNode)) {
						goToNode(pairTargets[0]);
					} else {
						goToNode(pairTargets[1]);
					}
				}
			}
			// 返回-3就返回，-2表示默认
			goToNode(board.update(this.currentNode, interval));
			int[] eventData = null;
			if (currentMenu != null && (eventData = currentMenu.update(interval)) != null) {
				// Result type 1 carries a node to go to; type 0 carries a key value that is looked
				// up in the menu's bound pairs.
				if (eventData[0] == 1) {
					goToNode(eventData[1]);
				} else if (eventData[0] == 0) {
					int[] keyEvents = null;
					if ((keyEvents = menuEvents[currentNode]) != null) {
						for (int i = 0; i < keyEvents.length; ++i) {
							// The i++ in the test moves to the target half of the pair, and the
							// loop's ++i skips to the next key.
							if (keyEvents[i++] == eventData[1]) {
								goToNode(keyEvents[i]);
							}
						}
					}
					// && binds tighter than ||, so key 5 always goes back, while key 1 goes back
					// only on nodes 27 and 25.
					if (eventData[1] == 5 || eventData[1] == 1
							&& (currentNode == 27 || currentNode == 25)) {
						goToNode(-3);
					}
				}
			}
		} catch (Exception ex) {}
		if (CHECK_INTERVAL - interval > 0 && !loading) {
			try {
				Thread.sleep(CHECK_INTERVAL - interval);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Shows progress only for loads of more than one step; for example, step 3 of 6 gives progress
	 * 50, a bar fill of 31 and a horizontal value of 64.
	 */
	public final void paint(Graphics g) {
		try {
			if (loading && stepTotal > 1) {
				int progress = stepIndex * 100 / stepTotal;
				if (currentNode == 50) {
					GameCanvas.instance.paintProgress(g, false, null, true);
				} else {
					if (currentNode == 30 || currentNode == 65540 || currentNode == 43 || currentNode == 10) {
						g.setColor(0x4F51E8);
					} else {
						g.setColor(0x00FFFFFF);
					}
					// The loading screen paints a fixed 128 by 128 area.
					g.fillRect(0, 0, 128, 128);
					int border = progress * 63 / 100;
					int horizontal = progress * 128 / 100;
					if (currentNode == 30 || currentNode == 65540 || currentNode == 43 || currentNode == 10) {
						GameCanvas.instance.barFill = horizontal;
						GameCanvas.instance.barWidth = 128;
						GameCanvas.instance.paintProgress(g, true, null, false);
					} else {
						g.setColor(0x00000000);
						g.drawRect(32, 63, 64, 5);
						g.setColor(0xCC6600);
						g.fillRect(33, 64, border, 4);
					}
				}
			} else {
				board.paint(currentNode, g);
				if (currentMenu != null) {
					board.paintScreen(currentNode, g, currentMenu);
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Keys are dropped while loading; otherwise the menu gets them first, then the board.
	 */
	public final void onKey(int id, int value) {
		if (loading) {
			return;
		}
		if (currentMenu != null) {
			currentMenu.handleKey(id, value);
		}
		if (board != null) {
			board.handleKey(currentNode, id, value);
		}
	}
	
	/**
	 * Only action 0 has an effect: it resets board input and clears the menu selection.
	 */
	public final void onAction(int id) {
		if (board == null) {
			return;
		}
		if (id == 0) {
			board.resetInput();
			if (currentMenu != null) {
				if (currentMenu.mode == 1) {
					OptionMenu.needsReset = false;
				}
				currentMenu.clearSelection();
			}
		}
	}
	
	private boolean isMenuNode(int id) {
		return id >= 0 && id < typeCount;
	}
	
	/**
	 * Reads count records of a 4-byte id and a type byte, 5 bytes each, and returns the offset
	 * after them. lib is only ORed, never cleared. If any type is 2 or 3, every id is loaded as
	 * frame data into one sprite. Otherwise type 0 loads from Assets and type 1 from Sprite.
	 * imgs[0] is allocated only once an image loads, so null means none.
	 */
	private static int readFrame(byte[] bytes, int offset, int count, Image[][] imgs, Sprite[] sprs, boolean[] lib) {
		imgs[0] = null;
		sprs[0] = null;
		int[] ids = new int[count];
		int[] types = new int[count];
		for (int i = 0; i < count; ++i) {
			ids[i] = (bytes[offset++] << 24) | (bytes[offset++] << 16) | (bytes[offset++] << 8) | (bytes[offset++] & 0xFF);
			types[i] = bytes[offset++];
			lib[0] |= (types[i] == 2 || types[i] == 3);
		}
		if (lib[0]) {
			short[][] full = new short[count][];
			for (int i = 0; i < count; ++i) {
				full[i] = Sprite.loadFrameData(ids[i]);
			}
			sprs[0] = new Sprite(full, true);
		} else {
			for (int i = 0; i < count; ++i) {
				Image img = null;
				if (types[i] == 0) {
					img = Assets.loadImage(ids[i]);
				} else if (types[i] == 1) {
					img = Sprite.loadImage(ids[i]);
				}
				if (img != null) {
					if (imgs[0] == null) {
						imgs[0] = new Image[count];
					}
					imgs[0][i] = img;
				}
			}
		}
		return offset;
	}
	
	// 载入数据
	private void loadRowData(int node) {
		// rowBase equals typeCount, so the offsets index works out to the node id itself; the
		// record is a length byte followed by that many entries.
		byte[] buf = Assets.loadBytes(dataId);
		int offset = offsets[typeCount + (node - rowBase)];
		int[] data = new int[buf[offset++] & 0xFF];
		for (int i = 0; i < data.length; ++i) {
			data[i] = buf[offset++] & 0xFF;
			// 0xFF marks an entry with no target, and goToNode ignores -1.
			if (data[i] == 0xFF) {
				data[i] = -1;
			}
		}
		rowData[node - rowBase] = data;
	}
	
	private void loadPairData(int node) {
		// The record is two target bytes, the first used when the board allows the command and the
		// second otherwise.
		byte[] buf = Assets.loadBytes(dataId);
		int offset = offsets[typeCount + rowCount + (node - pairBase)];
		int[] data = new int[2];
		data[0] = buf[offset++] & 0xFF;
		data[1] = buf[offset] & 0xFF;
		if (data[0] == 0xFF) {
			data[0] = -1;
		}
		if (data[1] == 0xFF) {
			data[1] = -1;
		}
		pairData[node - pairBase] = data;
	}
	
	/**
	 * -1 is ignored, -2 follows the first row target if there is one, and -3 pops the return
	 * stack. A node of 0 or more always runs its board command but moves only when its target is
	 * not -1. Values below -3 do nothing.
	 */
	private void goToNode(int node) {
		if (node == -1) {
			return;
		} else if (node == -2) {
			// 默认为第一项
			if (rowTargets != null && rowTargets.length > 0) {
				goToNode(rowTargets[0]);
				return;
			}
		} else if (node == -3) {
			// 返回上一级
			jumping = false;
			// On the root the stack is empty and there is nowhere to go back to.
			if (stackTop > 0) {
				// A pop leaves jumping false, so the menu returned to keeps its previous
				// selection.
				nextNode = stack[--stackTop];
			}
			return;
		} else if (node >= 0) {
			// 转场
			int target;
			if ((target = nodeTargets[node]) != -1) {
				jumping = true;
				nextNode = target;
				// 返回栈
				if (returnable) {
					stack[stackTop++] = currentNode;
				}
			}
			board.runCommand(node);
		}
	}
	
}
