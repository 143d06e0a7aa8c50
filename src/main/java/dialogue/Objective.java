/*
 * A serializable quest objective holding descriptions, a count, per-count reward values, event
 * names and a player-event script, plus an order and an owning quest that are not serialized and
 * are set by callers. write emits the fields as newline-terminated text in a fixed order. Each of
 * the two descriptions is followed by a Conversation.BREAK line, and playerevent is written by
 * Script. For display, each dialog key lazily gets its own ObjectiveDisplayable, which word-wraps
 * the description into a 200-pixel box with a numbered badge. Its edit method opens a modal form
 * whose Done button copies the values back and notifies the editor.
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
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Objective implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public String description;
	public String doneDescription;
	public String locationObject;
	public int count;
	public int optionalXpPerCount = 0;
	public int optionalEpPerCount = 0;
	public boolean optional = false;
	public String objectiveevent = "";
	public String questevent = "";
	public String playerevent = "";
	public String questrequirement = "";
	public String dialog;
	/**
	 * Layout cache filled by draw: the wrapped height, the description it was computed for, and
	 * the split words reused when painting.
	 */
	private int calculatedHeight = 0;
	private String lastDisplayText = "";
	private String[] words = null;
	
	/**
	 * Transient, so after deserialization these are 0 and null until setOrder and setQuest are
	 * called again.
	 */
	private transient int order = 0;
	private transient Quest quest = null;

	public void setOrder(final int order)
		{
		this.order = order;
		}

	public int getOrder()
		{
		return order;
		}

	public void setQuest(final Quest quest)
		{
		this.quest = quest;
		}

	public Quest getQuest()
		{
		return quest;
		}

	/**
	 * Whatever reads this data must consume the fields in this exact order: description, break,
	 * done description, break, location, count, XP, EP, optional flag, objective event, quest
	 * event, script, quest requirement. Null strings are written as empty lines. The bytes use the
	 * platform default charset.
	 */
	public void write(final OutputStream output) throws IOException
		{
		output.write((description == null ? "" : description).getBytes());
		output.write("\n".getBytes());
		// The descriptions can span several lines, so a BREAK line rather than a single newline
		// marks where each one ends.
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());

		output.write((doneDescription == null ? "" : doneDescription).getBytes());
		output.write("\n".getBytes());
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());

		output.write((locationObject == null ? "" : locationObject).getBytes());
		output.write("\n".getBytes());

		output.write((count + "").getBytes());
		output.write("\n".getBytes());
		
		output.write((optionalXpPerCount + "").getBytes());
		output.write("\n".getBytes());

		output.write((optionalEpPerCount + "").getBytes());
		output.write("\n".getBytes());

		output.write((optional ? "true" : "false").getBytes());
		output.write("\n".getBytes());

		output.write((objectiveevent == null ? "" : objectiveevent).getBytes());
		output.write("\n".getBytes());

		output.write((questevent == null ? "" : questevent).getBytes());
		output.write("\n".getBytes());

		// No newline is added after the script, so Script's own output decides how that field is
		// terminated.
		Script script = new Script(playerevent);
		script.write(output);

		output.write((questrequirement == null ? "" : questrequirement).getBytes());
		output.write("\n".getBytes());
		}

	public static final Color objectiveBackground = new Color(15, 11, 62);
	public static final Color optionalObjectiveBackground = new Color(25, 23, 53);

	/**
	 * One displayable per dialog key, so the same objective can have a separate position and
	 * selection state in each dialog.
	 */
	public Map<String, ObjectiveDisplayable> dialogQuestObjectiveDisplayables = new HashMap<String, ObjectiveDisplayable>();

	public ObjectiveDisplayable getObjectiveDisplayable(final String dialog)
		{
		if (!dialogQuestObjectiveDisplayables.containsKey(dialog))
			{
			dialogQuestObjectiveDisplayables.put(dialog, new ObjectiveDisplayable());
			}
		return dialogQuestObjectiveDisplayables.get(dialog);
		}

	public class ObjectiveDisplayable extends Displayable
		{
		private static final long serialVersionUID = 1L;
		
		public ObjectiveDisplayable()
			{
			width = 200;
			height = 20;
			}

		/**
		 * Draws only the link back to the quest box; the conversations list is not used.
		 */
		public void drawConnections(final Graphics2D g, final Quest.QuestDisplayable quest, final List<Conversation> conversations)
			{
			drawLineReverse(g, Quest.questBackground, quest);
			}

		public Objective getObjective()
			{
			return Objective.this;
			}

		public void draw(final Graphics2D g)
			{
			if (calculatedHeight == 0 || lastDisplayText != description)
				{
				FontMetrics metrics = g.getFontMetrics(g.getFont());
				int x = 5;
				int y = 16;
				words = description.split(" ");
				for (String word : words)
					{
					final int width = metrics.stringWidth(word);
					if (x + width + 5 > 190)
						{
						x = 5;
						y += 12;
						}
	
					x += width + 5;
					}
				calculatedHeight = y + 12;
				lastDisplayText = description;
				}

			width = 200;
			height = calculatedHeight;
			
			// Also sets the colour that the unselected badge is filled with below.
			g.setColor(optional ? optionalObjectiveBackground : objectiveBackground);
			g.fillRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
			final FontMetrics metrics = g.getFontMetrics(g.getFont());
			// The 16-pixel badge is centred on the box's bottom-right corner, overhanging it by 8
			// pixels on each side.
			int numx = editorx - 8 + 200;
			int numy = editory - 8 + calculatedHeight;
			// Selected boxes get a 2-pixel yellow outline and a yellow badge with a black number.
			// The original stroke is restored afterwards so later drawing is not thickened.
			if (selected)
				{
				Stroke s = g.getStroke();
				g.setStroke(new BasicStroke(2f));
				g.setColor(Color.yellow);
				g.drawRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
				g.fillOval(numx, numy, 16, 16);
				g.setColor(Color.black);
				g.setStroke(s);
				}
			else
				{
				// Unselected, the badge uses the box background colour and the number is drawn in
				// white.
				g.fillOval(numx, numy, 16, 16);
				g.setColor(Color.white);
				}
			// The order is shown one-based and centred on the badge by half its pixel width; order
			// 0 appears as "1".
			String nums = "" + (order + 1);
			final int nw = metrics.stringWidth(nums) / 2;
			g.drawString(nums, numx + 8 - nw, numy + 12);

			// Text is clipped to the intersection of the box and the current clip, so a word wider
			// than the box cannot spill out. The previous clip is restored at the end.
			final Shape clip = g.getClip();
			Area newClipArea = new Area(new Rectangle2D.Float(editorx, editory, 200, calculatedHeight));
			newClipArea.intersect(new Area(clip));
			g.setClip(newClipArea);

			g.setColor(Color.white);
			int x = 5;
			int y = 16;
			// Uses the same wrap rule as the measuring pass, so the painted lines match
			// calculatedHeight; the two loops must be changed together.
			for (String word : words)
				{
				final int width = metrics.stringWidth(word);
				if (x + width + 5 > 190)
					{
					x = 5;
					y += 12;
					}

				g.drawString(word, editorx + x, editory + y);
				x += width + 5;
				}

			g.setClip(clip);
			}

		/**
		 * The dialog is modal, so setVisible blocks until Done or Cancel disposes it.
		 */
		@Override
		public void edit(int x, int y)
			{
			final Panel panel = new Panel();
			final JDialog d = new JDialog((Frame)null);
			d.setModal(true);
			d.setUndecorated(true);
			Dimension size = new Dimension(50, 50);
			d.setSize(size);

			JButton doneButton = new JButton("Done");
			doneButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(final ActionEvent arg0)
					{
					// Fields are assigned one after another after dispose. If a number field's
					// text is not an integer, for example empty, parseInt throws partway through:
					// the descriptions are already stored, the remaining fields keep their old
					// values, and somethingChanged is not called.
					d.dispose();
					description = panel._description.getText();
					doneDescription = panel._doneDescription.getText();
					count = Integer.parseInt(panel._count.getText());
					locationObject = panel._locationObject.getText();
					optionalXpPerCount = Integer.parseInt(panel._optionalXpPerCount.getText());
					optionalEpPerCount = Integer.parseInt(panel._optionalEpPerCount.getText());
					// The combo boxes are editable, so the selected item may be typed text. A null
					// selection is stored as null, which write later outputs as an empty line.
					objectiveevent = (panel._objectiveevent.getSelectedItem() == null ? null : panel._objectiveevent.getSelectedItem().toString());
					questevent = (panel._questevent.getSelectedItem() == null ? null : panel._questevent.getSelectedItem().toString());
					playerevent = panel._playerevent.getText();
					questrequirement = (panel._questrequirement.getSelectedItem() == null ? null : panel._questrequirement.getSelectedItem().toString());
					optional = panel._optional.isSelected();
					Editor.editor.somethingChanged();
					}
				});

			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener()
				{
				public void actionPerformed(final ActionEvent arg0)
					{
					d.dispose();
					}
				});

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(cancelButton);
			buttons.add(doneButton);

			JPanel outerPanel = new JPanel(new BorderLayout());
			outerPanel.add(panel, BorderLayout.CENTER);
			outerPanel.add(buttons, BorderLayout.SOUTH);
			outerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), 
								 BorderFactory.createRaisedBevelBorder()));

			// Centres on the click point using the 50×50 pre-pack size. The packed size then
			// clamps the dialog inside the screen, keeping 30 pixels clear at the bottom.
			x -= size.getWidth() / 2;
			y -= size.getHeight() / 2;
			d.getContentPane().add(outerPanel);
			d.pack();
			Dimension s = d.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (x < 0) x = 0;
			if (y < 0) y = 0;
			if (x + s.width > screenSize.width) x = screenSize.width - s.width;
			if (y + s.height > screenSize.height - 30) y = screenSize.height - s.height - 30;
			d.setLocation(x, y);
			d.setVisible(true);
			}

		/**
		 * The form is filled from the enclosing Objective's current fields. The event and
		 * requirement combo boxes list the choices returned by Dialogue for the editor's current
		 * act and scene.
		 */
		class Panel extends JPanel
			{
			private static final long serialVersionUID = 1L;
			
			JTextArea			_description	= new JTextArea(6, 40);
			JTextArea			_doneDescription= new JTextArea(6, 40);
			JFormattedTextField	_count			= new JFormattedTextField(new DecimalFormat("0"));
			JFormattedTextField	_optionalXpPerCount = new JFormattedTextField(new DecimalFormat("0"));
			JFormattedTextField	_optionalEpPerCount = new JFormattedTextField(new DecimalFormat("0"));
			JTextField			_locationObject = new JTextField();
			JComboBox			_objectiveevent	= new JComboBox(Dialogue.getQuestEvents(Editor.getAct(), Editor.getScene()));
			JComboBox			_questevent		= new JComboBox(Dialogue.getQuestEvents(Editor.getAct(), Editor.getScene()));
			JPlayerEventArea	_playerevent	= new JPlayerEventArea();
			JComboBox			_questrequirement = new JComboBox(Dialogue.getQuestRequirements(Editor.getAct(), Editor.getScene()));
			JCheckBox			_optional		= new JCheckBox("Optional");
			
			Panel()
				{
				super(new GridBagLayout());
				build();
				_description.setLineWrap(true);
				_description.setWrapStyleWord(true);
				_description.setText(description);
				
				_doneDescription.setLineWrap(true);
				_doneDescription.setWrapStyleWord(true);
				_doneDescription.setText(doneDescription);
				
				_count.setValue(count);
				_count.setColumns(5);

				_optionalXpPerCount.setValue(optionalXpPerCount);
				_optionalXpPerCount.setColumns(5);
				
				_optionalEpPerCount.setValue(optionalEpPerCount);
				_optionalEpPerCount.setColumns(5);
				
				_locationObject.setText(locationObject);
				_locationObject.setColumns(40);
				
				_objectiveevent.setEditable(true);
				_objectiveevent.setSelectedItem(objectiveevent);
				
				_questevent.setEditable(true);
				_questevent.setSelectedItem(questevent);
				
				// Setting the text fires insertUpdate in JPlayerEventArea, which colours the
				// script once the event queue runs.
				_playerevent.setEditable(true);
				_playerevent.setText(playerevent);
				
				_questrequirement.setEditable(true);
				_questrequirement.setSelectedItem(questrequirement);
				
				_optional.setSelected(optional);
				
				SpellChecker.register(_description);
				SpellChecker.register(_doneDescription);
				}

			/**
			 * Lays out two columns: right-aligned labels in column 0 and left-aligned editors in
			 * column 1. The two text areas span three rows each, so gridy advances by 3 after
			 * them.
			 */
			private void build()
				{
				GridBagConstraints gbc = new GridBagConstraints();

				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Description"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				gbc.gridheight = 3;
				add(_description, gbc);
				
				gbc.gridx = 0;
				gbc.gridy += 3;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Done Description"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 3;
				gbc.gridx++;
				add(_doneDescription, gbc);
				
				gbc.gridx = 0;
				gbc.gridy += 3;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Count"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 1;
				gbc.gridx++;
				add(_count, gbc);
				
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Location Object"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 1;
				gbc.gridx++;
				add(_locationObject, gbc);
				
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Optional XP Per Count"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 1;
				gbc.gridx++;
				add(_optionalXpPerCount, gbc);
				
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.gridheight = 1;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Optional Ep Per Count"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridheight = 1;
				gbc.gridx++;
				add(_optionalEpPerCount, gbc);
				
				gbc.gridx = 0;gbc.gridy++;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Objective Event"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				add(_objectiveevent, gbc);
				
				gbc.gridx = 0;
				gbc.gridy++;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Quest Event"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				add(_questevent, gbc);
				
				gbc.gridx = 0; gbc.gridy++;
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Player Event"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				// Only the player-event scroll pane fills its cell horizontally and has a left
				// inset; fill and insets are reset afterwards so later rows are unaffected.
				gbc.fill = GridBagConstraints.HORIZONTAL;
        		JScrollPane pesp = new JScrollPane(_playerevent);
				pesp.setMinimumSize(new Dimension(200, 50));
				pesp.setPreferredSize(new Dimension(200, 50));
				gbc.insets = new Insets(0, 2, 0, 0);
        		add(pesp, gbc);
				
				gbc.gridx = 0;gbc.gridy++;
				gbc.fill = GridBagConstraints.NONE;
				gbc.insets = new Insets(0, 0, 0, 0);
				gbc.anchor = GridBagConstraints.EAST;
				add(new JLabel("Quest Requirement"), gbc);
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				add(_questrequirement, gbc);
				
				// The checkbox row has no label, so column 0 of that row stays empty.
				gbc.gridheight = 1;
				gbc.gridx = 0;gbc.gridy++;
				gbc.anchor = GridBagConstraints.EAST;
				
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx++;
				add(_optional, gbc);
				}
			}
		}
	}
