/*
 * Holds one quest's texts, XP and EP rewards, event and requirement strings and ordered
 * objectives, plus a per-dialog view object that draws and edits the quest on an editor canvas.
 * getQuestDisplayable creates a QuestDisplayable for a dialog name on the first request and reuses
 * it afterwards, so each dialog has its own box. Each objective carries its list index as an order
 * and a back-reference to the quest; readObject rebuilds both after deserialization, and
 * swapObjectives keeps them matching the list. write emits the quest as a line-based text record
 * followed by each objective in brackets, and the view's edit popup writes form values back into
 * the quest.
 */
package dialogue;

import io.github.geniot.jortho.SpellChecker;

import dialogue.script.Script;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Quest implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name = "";
	public String description = "";
	public String handinDescription = "";
	public String afterDescription = "";
	public int xp = 0;
	public int ep = 0;
	public String questevent = "";
	public String playerevent = "";
	public String questrequirement = "";
	/**
	 * List position must equal each objective's order, because swapObjectives removes and inserts
	 * by order.
	 */
	public List<Objective> objectives = new ArrayList<Objective>();
	/**
	 * Keyed by dialog name, filled lazily by getQuestDisplayable and serialized with the quest.
	 */
	public Map<String, QuestDisplayable> dialogQuestDisplayables = new HashMap<String, QuestDisplayable>();
	public static final Color questBackground = new Color(0x10, 0x85, 0x00);

	/**
	 * A missing key, including on the first request, gets a new displayable stored before
	 * returning, so repeated calls return the same instance.
	 */
	public QuestDisplayable getQuestDisplayable(String dialog) {
		if (!dialogQuestDisplayables.containsKey(dialog)) {
			dialogQuestDisplayables.put(dialog, new QuestDisplayable(dialog));
		}
		return dialogQuestDisplayables.get(dialog);
	}
	/**
	 * After the default field restore, each objective gets its list index as its order and this
	 * quest as its owner again.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		for (int t = 0 ; t < objectives.size(); t++){
			objectives.get(t).setOrder(t);
			objectives.get(t).setQuest(this);
		}
	}
	/**
	 * Swaps two objectives' list positions and orders; equal orders return without any change.
	 */
	public void swapObjectives(Objective o1, Objective o2) {
		if (o1.getOrder() == o2.getOrder()) {
			return;
		}
		// Ensures o1 holds the lower index so the removals can run high then low and the
		// insertions low then high, keeping each index valid.
		if (o1.getOrder() > o2.getOrder()) {
			Objective to = o1;
			o1 = o2;
			o2 = to;
		}
		// Removing the higher index first keeps the lower one valid; e.g. list a,b,c,d with orders
		// 1 and 3 becomes a,c, then d is inserted at 1 and b at 3, giving a,d,c,b.
		objectives.remove(o2.getOrder());
		objectives.remove(o1.getOrder());
		// o1 takes o2's old index and o2 takes o1's.
		int o1o = o2.getOrder();
		int o2o = o1.getOrder();
		objectives.add(o2o, o2);
		objectives.add(o1o, o1);
		o1.setOrder(o1o);
		o2.setOrder(o2o);
	}

	/**
	 * Writes the name and then the description, hand-in description and after description, each of
	 * the three descriptions followed by a Conversation.BREAK line; xp, ep and questevent then
	 * take one line each.
	 */
	public void write(OutputStream output) throws IOException {
		output.write(name.getBytes());
		output.write("\n".getBytes());
		output.write(description.getBytes());
		output.write("\n".getBytes());
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());
		output.write(handinDescription.getBytes());
		output.write("\n".getBytes());
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());
		output.write(afterDescription.getBytes());
		output.write("\n".getBytes());
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());
		output.write((xp+"").getBytes());
		output.write("\n".getBytes());
		output.write((ep+"").getBytes());
		output.write("\n".getBytes());
		output.write(questevent.getBytes());
		output.write("\n".getBytes());
		// playerevent is written in whatever format Script.write produces, not as a raw line.
		Script script = new Script(playerevent);
		script.write(output);
		output.write(questrequirement.getBytes());
		output.write("\n".getBytes());
		// The objective count comes before the objectives, each wrapped between a line holding [
		// and a line holding ].
		output.write((objectives.size()+"").getBytes());
		output.write("\n".getBytes());
		for (Objective o : objectives){
			output.write("[\n".getBytes());
			o.write(output);
			output.write("]\n".getBytes());
		}
	}
	/**
	 * Inner class, so each view is tied to its quest and reaches the quest's fields through
	 * Quest.this; dialog is the name it is keyed under.
	 */
	public class QuestDisplayable extends Displayable {
		private static final long serialVersionUID = 1L;
		private int calculatedHeight = 0;
		private String lastDisplayText = "";
		private String[] words = null;
		public String dialog;

		QuestDisplayable(String dialog) {
			this.dialog = dialog;
		}

		public Quest getQuest() {
			return Quest.this;
		}

		/**
		 * Delegates to each objective's displayable for the same dialog and passes this quest box
		 * along.
		 */
		public void drawConnections(Graphics2D g, List<Conversation> conversations) {
			for (Objective o : Quest.this.objectives) {
				o.getObjectiveDisplayable(dialog).drawConnections(g, this, conversations);
			}
		}

		public void draw(Graphics2D g) {
			// Uses the same cached word wrap as Option's box, keyed by reference on the quest
			// name; one line gives height 28.
			if (calculatedHeight == 0 || lastDisplayText != Quest.this.name) {
				FontMetrics metrics = g.getFontMetrics(g.getFont());
				words = Quest.this.name.split(" ");
				int x = 5;
				int y = 16;
				for (String word : words) {
					int width = metrics.stringWidth(word);
					if (x + width + 5 > 190) {
						x = 5;
						y += 12;
					}
					x += width + 5;
				}
				calculatedHeight = y + 12;
				lastDisplayText = Quest.this.name;
			}
			width = 200;
			height = calculatedHeight;

			g.setColor(questBackground);

			g.fillRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
			// Only selection changes the border, and quest boxes have no order badge.
			if (selected) {
				Stroke s = g.getStroke();
				g.setStroke(new BasicStroke(2.0F));
				g.setColor(Color.yellow);
				g.drawRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
				g.setStroke(s);
			}

			Shape clip = g.getClip();
			Area newClipArea = new Area(new Rectangle2D.Float(editorx, editory, 200,
					calculatedHeight));
			newClipArea.intersect(new Area(clip));
			g.setClip(newClipArea);
			g.setColor(Color.white);
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			int x = 5;
			int y = 16;
			// Must match the measuring loop's wrap rule, or the text would not fit
			// calculatedHeight.
			for (String word : words) {
				int width = metrics.stringWidth(word);
				if (x + width + 5 > 190) {
					x = 5;
					y += 12;
				}
				g.drawString(word, editorx + x, editory + y);
				x += width + 5;
			}
			g.setClip(clip);
			// Objective boxes for this dialog are drawn after the clip is restored, so they can
			// lie outside the quest box.
			for (Objective o : Quest.this.objectives) {
				o.getObjectiveDisplayable(dialog).draw(g);
			}
		}

		/**
		 * Unlike Option.edit, this clamps the position after pack using the real dialog size.
		 */
		public void edit(int x, int y) {
			final Panel panel = new Panel();
			final JDialog d = new JDialog((Frame) null);
			d.setModal(true);
			d.setUndecorated(true);
			Dimension size = new Dimension(50, 50);
			d.setSize(size);
			JButton doneButton = new JButton("Done");
			doneButton.addActionListener(new ActionListener() {
				// dispose runs before the copy. xp and ep go through parseInt on the field text,
				// so non-integer text throws after the name and descriptions are already assigned,
				// leaving xp and the later fields unchanged.
				public void actionPerformed(ActionEvent arg0) {
					d.dispose();
					Quest.this.name = panel._name.getText();
					Quest.this.description = panel._description.getText();
					Quest.this.handinDescription = panel._handinDescription.getText();
					Quest.this.afterDescription = panel._afterDescription.getText();
					Quest.this.xp = Integer.parseInt(panel._xp.getText());
					Quest.this.ep = Integer.parseInt(panel._ep.getText());
					// An empty combo selection stores null rather than an empty string.
					Quest.this.questevent = panel._questevent.getSelectedItem() == null ? null : panel._questevent.getSelectedItem().toString();
					Quest.this.playerevent = panel._playerevent.getText();
					Quest.this.questrequirement = panel._questrequirement.getSelectedItem() == null ? null : panel._questrequirement.getSelectedItem().toString();
					Editor.editor.somethingChanged();
				}
			});
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					d.dispose();
				}
			});
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(cancelButton);
			buttons.add(doneButton);
			JPanel outerPanel = new JPanel(new BorderLayout());
			outerPanel.add(panel, BorderLayout.CENTER);
			outerPanel.add(buttons, BorderLayout.SOUTH);
			outerPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.black),
					BorderFactory.createRaisedBevelBorder()));
			// Offsets by half the 50x50 placeholder, so before clamping the top-left sits 25
			// pixels up and left of the click.
			x = (int) (x - size.getWidth() / 2.0D);
			y = (int) (y - size.getHeight() / 2.0D);
			d.getContentPane().add(outerPanel);
			d.pack();
			Dimension s = d.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The clamps to 0 run first, so a dialog larger than the screen ends with a negative
			// coordinate after the later checks.
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			// Keeps the dialog on screen with a 30-pixel margin above the bottom edge; e.g. on a
			// 1080-pixel screen, a 700-pixel dialog at y=600 moves to 1080 - 700 - 30 = 350.
			if (x + s.width > screenSize.width) {
				x = screenSize.width - s.width;
			}
			if (y + s.height > screenSize.height - 30) {
				y = screenSize.height - s.height - 30;
			}
			d.setLocation(x, y);
			d.setVisible(true);
		}

		/**
		 * Form pre-filled from the quest; edit's Done handler reads each field directly.
		 */
		class Panel extends JPanel {
			private static final long serialVersionUID = 1L;
			JTextField _name = new JTextField(40);
			JTextArea _description = new JTextArea(6, 40);
			JTextArea _handinDescription = new JTextArea(6, 40);
			JTextArea _afterDescription = new JTextArea(6, 40);
			JFormattedTextField _xp = new JFormattedTextField(new DecimalFormat("0"));
			JFormattedTextField _ep = new JFormattedTextField(new DecimalFormat("0"));
			/**
			 * Choices come from Dialogue for the editor's current act and scene and are fetched
			 * when the panel is created.
			 */
			JComboBox _questevent = new JComboBox(Dialogue.getQuestEvents(Editor.getAct(), Editor.getScene()));
			JPlayerEventArea _playerevent = new JPlayerEventArea();
			JComboBox _questrequirement = new JComboBox(Dialogue.getQuestRequirements(Editor.getAct(), Editor.getScene()));
			Panel() {
				super(new GridBagLayout());
				build();
				_name.setText(Quest.this.name);
				_description.setLineWrap(true);
				_description.setWrapStyleWord(true);
				_description.setText(Quest.this.description);
				_handinDescription.setLineWrap(true);
				_handinDescription.setWrapStyleWord(true);
				_handinDescription.setText(Quest.this.handinDescription);
				_afterDescription.setLineWrap(true);
				_afterDescription.setWrapStyleWord(true);
				_afterDescription.setText(Quest.this.afterDescription);
				// The values are ints; DecimalFormat("0") shows them without decimals or grouping.
				_xp.setValue(Quest.this.xp);
				_xp.setColumns(5);
				_ep.setValue(Quest.this.ep);
				_ep.setColumns(5);
				// Editable combos accept typed values, so the stored string is preselected even
				// when it is not among the list choices.
				_questevent.setEditable(true);
				_questevent.setSelectedItem(Quest.this.questevent);
				_questevent.setToolTipText("This is the event added to the quest events stack when completed. This can trigger other chats or quest Objectives.");
				_playerevent.setEditable(true);
				_playerevent.setText(Quest.this.playerevent);
				_playerevent.setToolTipText("This is the event that will be broadcast into the player object.");
				_questrequirement.setEditable(true);
				_questrequirement.setSelectedItem(Quest.this.questrequirement);
				_questrequirement.setToolTipText("These events must be matched before this conversation will work. They can be comma seperated and if you proceed the even with ! it will requree that that even has not happened.");
				SpellChecker.register(_name);
				SpellChecker.register(_description);
				SpellChecker.register(_handinDescription);
				SpellChecker.register(_afterDescription);
			}

			/**
			 * Labels sit right-aligned in column 0 and inputs left-aligned in column 1; the name
			 * and the three description inputs span three grid rows, so gridy advances by 3 after
			 * each one.
			 */
			private void build() {
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Name"), gbc);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx += 1;
				gbc.gridheight = 3;
				add(_name, gbc);
				gbc.gridx = 0;
				gbc.gridy += 3;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Description"), gbc);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 3;
				gbc.gridx ++;
				add(_description, gbc);
				gbc.gridx = 0;
				gbc.gridy += 3;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Hand In Description"), gbc);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 3;
				gbc.gridx ++;
				add(_handinDescription, gbc);
				gbc.gridx = 0;
				gbc.gridy += 3;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("After Description"), gbc);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 3;
				gbc.gridx ++;
				add(_afterDescription, gbc);
				gbc.gridx = 0;
				gbc.gridy+=3;
				gbc.gridheight=1;
				gbc.anchor=GridBagConstraints.EAST;
				add(new JLabel("XP"), gbc);
				gbc.anchor=GridBagConstraints.WEST;
				gbc.gridheight=1;
				gbc.gridx++;
				add(_xp, gbc);
				gbc.gridx=0;
				gbc.gridy++;
				gbc.gridheight=1;
				gbc.anchor=GridBagConstraints.EAST;
				add(new JLabel("EP"), gbc);
				gbc.anchor=GridBagConstraints.WEST;
				gbc.gridheight=1;
				gbc.gridx++;
				add(_ep, gbc);				
				gbc.gridx=0;
				gbc.gridy++;				
				gbc.anchor=GridBagConstraints.EAST;
				add(new JLabel("Quest Event"), gbc);
				gbc.anchor=GridBagConstraints.WEST;
				gbc.gridx++;
				add(_questevent, gbc);		
				gbc.gridx=0;
				gbc.gridy++;				
				gbc.anchor=GridBagConstraints.EAST;
				add(new JLabel("Player Event"), gbc);
				gbc.anchor=GridBagConstraints.WEST;
				gbc.gridx++;
				// The player event scroll pane has a fixed 200x50 size, fills its cell
				// horizontally and gets a 2-pixel left inset.
				gbc.fill=GridBagConstraints.HORIZONTAL;
				JScrollPane pesp = new JScrollPane(_playerevent);
				pesp.setMinimumSize(new Dimension(200,50));
				pesp.setPreferredSize(new Dimension(200,50));
				gbc.insets = new Insets(0,2,0,0);			
				add(pesp, gbc);
				gbc.gridx=0;
				gbc.gridy++;				
				// Fill and insets are reset so the requirement row is laid out like the rows above
				// it.
				gbc.fill=GridBagConstraints.NONE;
				gbc.insets=new Insets(0,0,0,0);
				gbc.anchor=GridBagConstraints.EAST;
				add(new JLabel("Quest Requirement"), gbc);
				gbc.anchor=GridBagConstraints.WEST;
				gbc.gridx++;
				add(_questrequirement, gbc);		
				gbc.gridx=0;
				gbc.gridy++;
				gbc.anchor=GridBagConstraints.EAST;
			}
		}
	}
}
