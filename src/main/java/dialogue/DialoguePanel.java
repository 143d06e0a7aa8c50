/*
 * Shows a fixed-size, scrollable canvas that paints a list of Dialogue graphs and turns mouse
 * gestures into edits on them. The inner EditView paints the graphs, and this panel handles the
 * view's mouse events and keeps the shared state: the selected node, its dialogue index, and the
 * flags for the current gesture. A press always comes first: it picks the node under the pointer
 * and arms one gesture by button. Left-drag moves nodes, middle-drag pans the viewport, and
 * right-drag connects, creates or reorders nodes when released. The Delete key runs DeleteAction
 * on whatever is selected.
 */
package dialogue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import dialogue.Objective.ObjectiveDisplayable;
import dialogue.Quest.QuestDisplayable;

public class DialoguePanel extends JPanel implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 1L;
	private List<Dialogue> dialogues;
	/**
	 * Width and height in pixels of the editing canvas; painting fills exactly this square.
	 */
	private final int SIZE = 5000;
	private final Color background = new Color(0, 82, 133).darker().darker();
	/**
	 * Node chosen by the last press, shared by painting, dragging, connecting and deleting; null
	 * when the press hit empty space or the shown dialogues were set anew.
	 */
	private Displayable currentDisplayable = null;
	/**
	 * Index into dialogues of the selected conversation or option; -1 until one is selected or a
	 * double-click creates one, and again whenever the shown dialogues are set anew.
	 */
	private int currentDialogNumber = -1;
	/**
	 * Last event of the current gesture; drag steps measure their delta from it and then replace
	 * it, so movement is applied step by step.
	 */
	private MouseEvent dragEvent = null;
	/**
	 * Current pointer position during a right-drag, used as the loose end of the rubber-band line.
	 */
	private MouseEvent connectEvent = null;
	/**
	 * Turns true only after a left-drag has gone more than 10 pixels from the press, so a plain
	 * click never nudges a node.
	 */
	private boolean draging = false;
	private boolean connecting = false;
	private boolean moving = false;
	/**
	 * Node under the pointer during a right-drag; on release its type, together with the
	 * selection's type, decides which connection rule runs.
	 */
	private Displayable connectTo = null;
	private JScrollPane scrollPane;

	public DialoguePanel(List<Dialogue> dialogues) {
		super(new BorderLayout());
		this.dialogues = dialogues;
		build();
	}

	/**
	 * @return the currentDisplayable
	 */
	public Displayable getCurrentDisplayable() {
		return currentDisplayable;
	}
	
	/**
	 * The view's mouse events come here with coordinates in canvas space, because the view is the
	 * scrolled component, so hit-tests need no scroll offset. The DELETE binding goes into the
	 * focused input map, which is why the panel is made focusable and asks for focus on every
	 * press.
	 */
	public void build() {
		EditView ev = new EditView();
		ev.addMouseListener(this);
		ev.addMouseMotionListener(this);
		this.setFocusable(true);
		InputMap im = getInputMap();
		ActionMap am = getActionMap();
		DeleteAction action = new DeleteAction();
		Object key = action.getValue(Action.NAME);
		KeyStroke keyStroke = KeyStroke.getKeyStroke("DELETE");
		im.put(keyStroke, key);
		am.put(key, action);

		this.scrollPane = new JScrollPane(ev);
		scrollPane.setDoubleBuffered(true);
		
		this.add(scrollPane);
	}
	
	public boolean isFocusTraversable() {
		return true;
	}
	
	public List<Dialogue> getDialogues() {
		return dialogues;
	}
	
	public void setDialogue(List<Dialogue> dialogues) {
		this.dialogues = dialogues;
		if (currentDisplayable != null) {
			currentDisplayable.selected = false;
		}
		currentDisplayable = null;
		currentDialogNumber = -1;
		repaint();
	}

	/**
	 * Minimum, preferred and maximum sizes are all SIZE, so the canvas never stretches and the
	 * scroll pane scrolls over it.
	 */
	class EditView extends JPanel {
		private static final long serialVersionUID = 1L;

		EditView() {
			setMinimumSize(new Dimension(SIZE, SIZE));
			setPreferredSize(new Dimension(SIZE, SIZE));
			setMaximumSize(new Dimension(SIZE, SIZE));
		}

		/**
		 * Lines are painted first, then the rubber band, then the nodes, so nodes cover the lines.
		 * Dialogues are walked from last to first, so dialogue 0 ends up on top. The list must not
		 * be empty, because quests always come from dialogue 0.
		 */
		public void paintComponent(Graphics g) {
			g.setColor(background);
			g.fillRect(0, 0, SIZE, SIZE);
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			List<QuestDisplayable> quests = dialogues.get(0).quests;
			for (int t = dialogues.size() - 1; t >= 0; t--) {
				Dialogue dialogue = dialogues.get(t); 
				dialogue.drawConnections(g2, quests);
				dialogue.drawConversationConnections(g2, dialogues);
			}
			// The rubber band snaps to the centre of a hovered node; otherwise it follows the
			// pointer.
			if (connecting && currentDisplayable != null && connectEvent != null) {
				if (connectTo != null) {
					g.setColor(Color.white);
					g.drawLine(
							currentDisplayable.editorx + currentDisplayable.width / 2,
							currentDisplayable.editory + currentDisplayable.height / 2,
							connectTo.editorx + connectTo.width / 2,
							connectTo.editory + connectTo.height / 2);
				}
				else {
					g.setColor(Color.white);
					g.drawLine(
							currentDisplayable.editorx + currentDisplayable.width / 2,
							currentDisplayable.editory + currentDisplayable.height / 2,
							connectEvent.getX(),
							connectEvent.getY());
				}
				
			}
			for (int t = dialogues.size() - 1; t >= 0; t--) {
				Dialogue dialogue = dialogues.get(t); 
				// Only dialogue 0 is given its quests to draw; every other dialogue gets null.
				if (t == 0) {
					dialogue.draw(g2, dialogue.quests, currentDialogNumber);
				}
				else {
					dialogue.draw(g2, null, currentDialogNumber);
				}
			}
		}
	}

	/**
	 * mousePressed runs before this, so a null selection means the double-click landed on empty
	 * canvas. In that case a conversation is created at the click point in the current dialogue,
	 * or in dialogue 0 if none was chosen. Screen coordinates are passed to edit, while canvas
	 * coordinates place the node.
	 */
	public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() > 1) {
			if (event.getButton() == MouseEvent.BUTTON1) {
				if (currentDisplayable != null) {
					currentDisplayable.edit(event.getXOnScreen(), event.getYOnScreen());
					repaint();
				}
				else {
					if (currentDialogNumber == -1) {
						currentDialogNumber = 0;
					}
					currentDisplayable = dialogues.get(currentDialogNumber).createConversation(event.getX(), event.getY());
					if (currentDisplayable != null) {
						((Conversation)currentDisplayable).dialogNumber = currentDialogNumber;
						currentDisplayable.edit(event.getXOnScreen(), event.getYOnScreen());
						repaint();
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * Leaving the canvas cancels every gesture, so a later release skips the connect rules.
	 */
	public void mouseExited(MouseEvent event) {
		dragEvent = null;
		draging = false;
		moving = false;
		connecting = false;
	}

	/**
	 * Dialogues are searched in list order and the first hit wins, which matches the painting
	 * order where dialogue 0 is on top. Only conversations and options update currentDialogNumber;
	 * other node types leave it unchanged.
	 */
	public void mousePressed(MouseEvent event) {
		this.requestFocus();
		if (currentDisplayable != null) {
			currentDisplayable.selected = false;
		}
		for (Dialogue dialogue : dialogues) {
			currentDisplayable = dialogue.find(event.getX(), event.getY());
			if (currentDisplayable != null) {
				break;
			}
		}
		if (currentDisplayable != null) {
			currentDisplayable.selected = true;
			if (currentDisplayable instanceof Conversation) {
				currentDialogNumber = ((Conversation)currentDisplayable).dialogNumber;
			}
			else if (currentDisplayable instanceof Option) {
				currentDialogNumber = ((Option)currentDisplayable).dialogNumber;
			}
		}
		// A left press only arms a drag; the drag starts once the threshold is passed in
		// mouseDragged.
		if (event.getButton() == MouseEvent.BUTTON1) {
			dragEvent = event;
			draging = false;
		}
		else if (event.getButton() == MouseEvent.BUTTON2) {
			dragEvent = event;
			moving = true;
		}
		else if (event.getButton() == MouseEvent.BUTTON3) {
			dragEvent = event;
			connectEvent = event;
			connecting = true;
			connectTo = null;
		}
		repaint();
	}

	/**
	 * Only a right-drag does work on release. An empty target with a conversation source adds an
	 * option, and with a quest source adds an objective. An option dropped on a conversation links
	 * to it. Two options of one conversation, or two objectives of one quest, swap order. A
	 * conversation dropped on a conversation toggles its return link.
	 */
	public void mouseReleased(MouseEvent event) {
		if (connecting) {
			if (connectTo == null && currentDisplayable instanceof Conversation) {
				if (Editor.DEMO_VERSION) {
					List<Option> options = ((Conversation)currentDisplayable).options;
					// When Editor.DEMO_VERSION is set, a conversation can hold at most 3 options;
					// the fourth attempt only shows the demo message.
					if (options.size() >= 3) {
						Editor.showDemoMessage();
					}
					else {
						Option o = new Option();
						o._available = true;
						o.destinationId = -1;
						o.text = "Undefined";
						o.editorx = event.getX() - o.width / 2;
						o.editory = event.getY() - o.height / 2;
						Editor.editor.somethingChanged();
						
						// The order is taken before the add, so it equals the new index: with 2
						// existing options the new one gets order 2.
						o.setOrder(((Conversation)currentDisplayable).options.size());
						((Conversation)currentDisplayable).options.add(o);
						o.setConversation((Conversation)currentDisplayable);
						o.dialogNumber = ((Conversation)currentDisplayable).dialogNumber;
					}
				}
				else {
					Option o = new Option();
					o._available = true;
					o.destinationId = -1;
					o.text = "Undefined";
					o.editorx = event.getX() - o.width / 2;
					o.editory = event.getY() - o.height / 2;
					Editor.editor.somethingChanged();
					
					o.setOrder(((Conversation)currentDisplayable).options.size());
					((Conversation)currentDisplayable).options.add(o);
					o.setConversation((Conversation)currentDisplayable);
					o.dialogNumber = ((Conversation)currentDisplayable).dialogNumber;
				}
			}
			else if (connectTo != null && currentDisplayable instanceof Option && connectTo instanceof Conversation) {
				// The dialogue name is stored only for a target in another dialogue; a null name
				// means the id refers to the option's own dialogue.
				if (((Option)currentDisplayable).dialogNumber != ((Conversation)connectTo).dialogNumber) {
					((Option)currentDisplayable).destinationDialogName = dialogues.get(((Conversation)connectTo).dialogNumber).name;
					((Option)currentDisplayable).destinationId = ((Conversation)connectTo).id;
				}
				else {
					((Option)currentDisplayable).destinationDialogName = null;
					((Option)currentDisplayable).destinationId = ((Conversation)connectTo).id;
				}
				Editor.editor.somethingChanged();
			}
			else if (connectTo != null && currentDisplayable instanceof Option && connectTo instanceof Option) {
				Option o = (Option)currentDisplayable;
				Option o2 = (Option)connectTo;
				// Options from different conversations are not swapped, but the project is still
				// marked changed.
				if (o.getConversation() == o2.getConversation()) {
					o.getConversation().swapOpions(o, o2);
				}
				Editor.editor.somethingChanged();
			}
			else if (connectTo != null && currentDisplayable instanceof ObjectiveDisplayable && connectTo instanceof ObjectiveDisplayable) {
				Objective o = ((ObjectiveDisplayable)currentDisplayable).getObjective();
				Objective o2 = ((ObjectiveDisplayable)connectTo).getObjective();
				if (o.getQuest() == o2.getQuest()) {
					o.getQuest().swapObjectives(o, o2);
				}
				Editor.editor.somethingChanged();
			}
			else if (connectTo != null && currentDisplayable instanceof Conversation && connectTo instanceof Conversation) {
				if (((Conversation)currentDisplayable).dialogNumber != ((Conversation)connectTo).dialogNumber) {
					// Dragging onto the conversation that is already the return target clears the
					// link, and dragging again sets it back. Across dialogues, the stored dialogue
					// name must match too. For example, returnId 5 dropped on id 5 gives -1, and a
					// second drop gives 5.
					if (((Conversation)currentDisplayable).returnId == ((Conversation)connectTo).id && 
							((Conversation)currentDisplayable).returnDialogName != null &&
							((Conversation)currentDisplayable).returnDialogName.equals(dialogues.get(((Conversation)connectTo).dialogNumber).name)) {
						((Conversation)currentDisplayable).returnDialogName = null;
						((Conversation)currentDisplayable).returnId = -1;
					}
					else {
						((Conversation)currentDisplayable).returnDialogName = dialogues.get(((Conversation)connectTo).dialogNumber).name;
						((Conversation)currentDisplayable).returnId = ((Conversation)connectTo).id;
					}
				}
				else {
					((Conversation)currentDisplayable).returnDialogName = null;
					if (((Conversation)currentDisplayable).returnId == ((Conversation)connectTo).id) {
						((Conversation)currentDisplayable).returnId = -1;
					}
					else {
						((Conversation)currentDisplayable).returnId = ((Conversation)connectTo).id;
					}
				}
				Editor.editor.somethingChanged();
			}
			else if (connectTo == null && currentDisplayable instanceof QuestDisplayable) {
				if (Editor.DEMO_VERSION) {
					QuestDisplayable qd = (QuestDisplayable)currentDisplayable;
					// In demo mode a quest can hold at most 2 objectives.
					if (qd.getQuest().objectives.size() >= 2) {
						Editor.showDemoMessage();
					}
					else {
						Objective o = new Objective();
						o.count = 1;
						o.description = "Objective";
						o.optional = false;

						o.setOrder(qd.getQuest().objectives.size());
						o.setQuest(qd.getQuest());
						qd.getQuest().objectives.add(o);

						// The objective's displayable for the quest's dialog is centred on the
						// release point.
						ObjectiveDisplayable od = o.getObjectiveDisplayable(qd.dialog);
						od.editorx = event.getX() - od.width / 2;
						od.editory = event.getY() - od.height / 2;

						Editor.editor.somethingChanged();
					}
				}
				else {
					Objective o = new Objective();
					o.count = 1;
					o.description = "Objective";
					o.optional = false;

					o.setOrder(((QuestDisplayable)currentDisplayable).getQuest().objectives.size());
					o.setQuest(((QuestDisplayable)currentDisplayable).getQuest());
					((QuestDisplayable)currentDisplayable).getQuest().objectives.add(o);

					ObjectiveDisplayable od = o.getObjectiveDisplayable(((QuestDisplayable)currentDisplayable).dialog);
					od.editorx = event.getX() - od.width / 2;
					od.editory = event.getY() - od.height / 2;

					Editor.editor.somethingChanged();
				}
			}
			repaint();
			connecting = false;
			connectEvent = null;
			connectTo = null;
		}
		else if (moving) {
			moving = false;
		}
		// Every release clears the drag state, so the next drag needs a fresh press.
		dragEvent = null;
		connectEvent = null;
		draging = false;
	}

	public void mouseDragged(MouseEvent event) {
		if (connecting) {
			if (connectEvent != null) {
				if (connecting) {
					connectEvent = event;
					// The target is searched again on each move and may be the source node itself
					// while the pointer is still over it.
					for (Dialogue dialogue : dialogues) {
						connectTo = dialogue.find(event.getX(), event.getY());
						if (connectTo != null) {
							break;
						}
					}
					repaint();
					return;
				}
			}
		}
		else if (moving) {
			JViewport vp = scrollPane.getViewport();
			Point p = vp.getViewPosition();
			// Screen coordinates are used because canvas coordinates shift as the view scrolls.
			// The new position is the old one plus the pointer travel since the last event. For
			// example, view x 100 with the pointer moving from screen x 400 to 370 gives dx 130.
			int dx = (int)p.getX() + dragEvent.getXOnScreen() - event.getXOnScreen();
			int dy = (int)p.getY() + dragEvent.getYOnScreen() - event.getYOnScreen();


			Dimension viewSize = vp.getViewSize();
			Dimension visableSize = vp.getExtentSize();


			// The position is clamped to between 0 and view size minus visible size; with a
			// 5000-pixel view and an 800-pixel extent, the largest x is 4200.
			if (dx > viewSize.getWidth() - visableSize.getWidth())
				dx = (int)(viewSize.getWidth() - visableSize.getWidth());
			if (dy > viewSize.getHeight() - visableSize.getHeight())
				dy = (int)(viewSize.getHeight() - visableSize.getHeight());
			if (dx < 0)
				dx = 0;
			if (dy < 0)
				dy = 0;


			this.scrollPane.getViewport().setViewPosition(new Point(dx, dy));
			dragEvent = event;
		}
		else if (dragEvent != null && currentDisplayable != null){
			// The delta is previous minus current, so subtracting it moves by the pointer's
			// travel: a step from x 200 to 215 gives xd -15 and editorx grows by 15.
			int xd = dragEvent.getX() - event.getX();
			int yd = dragEvent.getY() - event.getY();
			if (draging) {
				Editor.editor.somethingChanged();
				currentDisplayable.editorx -= xd;
				currentDisplayable.editory -= yd;
				// With Ctrl held, a quest takes its objectives along and a conversation takes its
				// options. Ctrl+Shift moves every conversation of the dialogue together with all
				// their options; the selected conversation was already moved, so it is skipped,
				// but its options are not.
				if (event.isControlDown()) {
					if (currentDisplayable instanceof QuestDisplayable) {
						QuestDisplayable qd = (QuestDisplayable)currentDisplayable;
						for (Objective o : qd.getQuest().objectives) {
							ObjectiveDisplayable od = o.getObjectiveDisplayable(qd.dialog);
							od.editorx -= xd;
							od.editory -= yd;
						}
					}
					else if (currentDisplayable instanceof Conversation) {
						if (event.isShiftDown()) {
							int dialogNumber = ((Conversation)currentDisplayable).dialogNumber;
							
							for (Conversation c : dialogues.get(dialogNumber).conversations) {
								if (c != currentDisplayable) {
									c.editorx -= xd;
									c.editory -= yd;
								}
								for (Option o : c.options) {
									o.editorx -= xd;
									o.editory -= yd;
								}

							}
						}
						else {
							Conversation c = (Conversation)currentDisplayable;
							for (Option o : c.options) {
								o.editorx -= xd;
								o.editory -= yd;
							}
						}
					}
				}
				dragEvent = event;
				repaint();

			}
			else {
				// Distance is the sum of the x and y offsets from the press. dragEvent stays at
				// the press until the threshold is passed, so the first applied step covers the
				// whole distance. For example, pressing at (100,100) and dragging to (106,105)
				// gives 11, which arms the drag without moving the node yet.
				draging = Math.abs(xd) + Math.abs(yd) > 10;
			}
		}
	}

	/**
	 * Forwarded to the drag handler; since a release or exit clears the flags and dragEvent, plain
	 * moves change nothing unless a gesture is active.
	 */
	public void mouseMoved(MouseEvent event) {
		mouseDragged(event);
	}


	/**
	 * Acts on the selection by type and leaves currentDisplayable set afterwards. Removing a
	 * dialogue (through its id-0 conversation) or a quest requires saving pending changes first
	 * and then an explicit OK; cancelling or closing either prompt aborts.
	 */
	private class DeleteAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private DeleteAction() {
			putValue(Action.NAME, "Delete");
		}
		public void actionPerformed(ActionEvent e) {
			if (currentDisplayable == null) return;
			if (currentDisplayable instanceof Conversation && ((Conversation)currentDisplayable).id == 0) {
				if (Editor.editor.isChanged()) {
					int response = JOptionPane.showConfirmDialog((Component) e.getSource(), "You must save the project first.", "Save First", JOptionPane.OK_CANCEL_OPTION);
					if (response != JOptionPane.OK_OPTION)
						return;
					Editor.editor.saveAll();
				}
				
				String act = Editor.getAct();
				String scene = Editor.getScene();

				int button = JOptionPane.showConfirmDialog((Component) e.getSource(), "<html><h2>Confirm</h2>Are you sure you want to delete the dialog from scene <b>" + scene + "</b><br> in act <b>" + act + "</b>?<br>This will delete all quests and all dialogs in that scene.<br><h3>This is irreversible.</h3></html>", "Delete Dialog", JOptionPane.OK_CANCEL_OPTION);
				if (button == JOptionPane.OK_OPTION) {
					Editor.editor.deleteDialogue(act, scene, dialogues.get(((Conversation)currentDisplayable).dialogNumber).name);
				}
				return;
			}
			else if (currentDisplayable instanceof Conversation) {
				Editor.editor.somethingChanged();
				// The deleted conversation's dialogue name and id are then passed to
				// Editor.correctOptions, still read from the removed object.
				dialogues.get(((Conversation)currentDisplayable).dialogNumber).delete((Conversation)currentDisplayable);

				String act = Editor.getAct();
				String scene = Editor.getScene();

				Editor.editor.correctOptions(act, scene, dialogues.get(((Conversation)currentDisplayable).dialogNumber).name, ((Conversation)currentDisplayable).id);

				repaint();
			}
			else if (currentDisplayable instanceof Option) {
				Editor.editor.somethingChanged();
				dialogues.get(((Option)currentDisplayable).dialogNumber).delete((Option)currentDisplayable);
				repaint();
			}
			else if (currentDisplayable instanceof QuestDisplayable) {
				if (Editor.editor.isChanged()) {
					int response = JOptionPane.showConfirmDialog((Component) e.getSource(), "You must save the project first.", "Save First", JOptionPane.OK_CANCEL_OPTION);
					if (response != JOptionPane.OK_OPTION)
						return;
					Editor.editor.saveAll();
				}
				Quest q = ((QuestDisplayable)currentDisplayable).getQuest();

				String act = Editor.getAct();
				String scene = Editor.getScene();

				int button = JOptionPane.showConfirmDialog((Component) e.getSource(), "<html><h2>Confirm</h2>Are you sure you want to delete the quest <b>" + q.name + "</b><br> from scene <b>" + scene + "</b><br> in act <b>" + act + "</b>?<br>This will delete all quests and all dialogs in that scene.<br><h3>This is irreversible.</h3></html>", "Delete Dialog", JOptionPane.OK_CANCEL_OPTION);
				if (button == JOptionPane.OK_OPTION) {
					Editor.editor.deleteQuest(q, act, scene);
					repaint();
				}
			}
			else if (currentDisplayable instanceof ObjectiveDisplayable) {
				Editor.editor.somethingChanged();
				Objective o = ((ObjectiveDisplayable)currentDisplayable).getObjective();
				// Objectives are looked up only among dialogue 0's quests, and the first quest
				// that held the objective ends the search.
				for (QuestDisplayable qd : dialogues.get(0).quests) {
					if (qd.getQuest().objectives.remove(o)) {
						for (int t = 0; t < qd.getQuest().objectives.size(); t++)
							qd.getQuest().objectives.get(t).setOrder(t);
						repaint();
						return;
					}
				}
			}
		}
	}

}
