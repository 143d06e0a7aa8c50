/*
 * Represents one selectable reply in a dialogue graph. It holds the reply text, the index of the
 * conversation it leads to, an optional named destination dialog and an availability flag. write
 * and read move those values through a five-line text record, and read consumes the lines in the
 * same order write emits them. draw wraps the text into a 200-pixel rounded box, caches the
 * wrapped words and height, and stamps the option's one-based order in a badge, while
 * drawConnections links the box to its owning conversation and to its target. edit opens a modal
 * popup whose Done button copies the edits back and tells the editor something changed.
 */
package dialogue;

import io.github.geniot.jortho.SpellChecker;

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
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Option extends Displayable {
	private static final long serialVersionUID = 1L;
	public String text = "";
	/**
	 * Index into the conversations list passed to drawConnections; -1 makes it draw no target line
	 * in the normal case.
	 */
	public int destinationId = 0;
	/**
	 * When non-null, drawConnections draws no target line; write stores null as an empty line and
	 * read turns that back into null.
	 */
	public String destinationDialogName = null;
	public boolean _available = true;
	/**
	 * Layout cache filled by draw; zero means the text has not been measured yet.
	 */
	private transient int calculatedHeight = 0;
	/**
	 * Zero-based position; draw shows order + 1 in the badge.
	 */
	private transient int order = 0;
	private transient Conversation conversation = null;
	private transient String lastDisplayText = "";
	private transient String[] words = null;
	/**
	 * Picks the palette color for the line to the owning conversation and is compared with the
	 * active dialog in draw.
	 */
	public transient int dialogNumber = 0;

	/**
	 * Starts with a 200x20 footprint; draw later replaces the height with the measured text
	 * height.
	 */
	public Option() {
		width = 200;
		height = 20;
	}

	/**
	 * Does not set width or height; draw assigns them on the first paint.
	 */
	public Option(String text, int destinationId, boolean _available, int order) {
		this.text = text;
		this.destinationId = destinationId;
		this._available = _available;
		this.order = order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public Conversation getConversation() {
		return conversation;
	}
	/**
	 * Emits five lines: text, the Conversation.BREAK marker, destination index, destination dialog
	 * name (empty when null) and availability as true or false.
	 */
	public void write(OutputStream output) throws IOException{
		output.write(text.getBytes());
		output.write("\n".getBytes());
		output.write(Conversation.BREAK.getBytes());
		output.write("\n".getBytes());
		output.write((destinationId+"").getBytes());
		output.write("\n".getBytes());
		output.write((destinationDialogName == null ? "" : destinationDialogName).getBytes());
		output.write("\n".getBytes());
		output.write((_available ? "true":"false").getBytes());
		output.write("\n".getBytes());
	}
	/**
	 * Reads the five lines write produces, in the same order, and discards the BREAK line; a
	 * non-numeric index line makes parseInt throw.
	 */
	public void read(LineNumberReader reader) throws IOException{
		text = reader.readLine();
		reader.readLine();
		destinationId = Integer.parseInt(reader.readLine());
		destinationDialogName = reader.readLine();
		if (destinationDialogName.length() == 0)
			destinationDialogName = null;
		_available = Boolean.parseBoolean(reader.readLine());
	}
	public static final Color optionBackground = new Color(0x88, 0x2f, 0xba);

	/**
	 * The reverse line's palette color is dialogNumber modulo the palette size, e.g. dialogNumber
	 * 5 with four colors uses index 1.
	 */
	public void drawConnections(Graphics2D g, Conversation conversation,
			List<Conversation> conversations, boolean connectingToAlternativeDialog) {
		if (!connectingToAlternativeDialog) {
			drawLineReverse(g,
					Conversation.conversationBackgrounds[dialogNumber
							% Conversation.conversationBackgrounds.length],
					conversation);
		}

		// In alternative mode only an outline around the target is drawn; otherwise a line is
		// drawn only when no dialog name is set and the index is neither -1 nor past the end of
		// the list.
		if (connectingToAlternativeDialog) {
			Conversation c = conversations.get(destinationId);
			drawOutline(g, optionBackground, c);
		} else if (destinationDialogName == null && destinationId != -1) {
			if (destinationId < conversations.size()) {
				Conversation c = conversations.get(destinationId);
				drawLine(g, optionBackground, c);
			}
		}
	}

	public void draw(Graphics2D g, int currentActiveDialog) {
		// Remeasures when nothing is cached or when text is a different String object (a reference
		// check), which keeps the split words and the height in step with text.
		if (calculatedHeight == 0 || lastDisplayText != text) {
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			words = text.split(" ");
			int x = 5;
			int y = 16;
			for (String word : words) {
				int width = metrics.stringWidth(word);
				// Wraps when a word plus its 5-pixel gap would pass x=190, leaving 5-pixel margins
				// inside the 200-pixel box; each new line adds 12 pixels.
				if (x + width + 5 > 190) {
					x = 5;
					y += 12;
				}
				x += width + 5;
			}
			// Height is the last baseline plus 12, so one line gives 16 + 12 = 28 and two lines
			// give 40.
			calculatedHeight = y + 12;
			lastDisplayText = text;
		}
		width = 200;
		height = calculatedHeight;

		g.setColor(optionBackground);

		g.fillRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
		// The 16-pixel badge is centered on the box's bottom-right corner.
		int numx = editorx - 8 + 200;
		int numy = editory - 8 + calculatedHeight;
		FontMetrics metrics = g.getFontMetrics(g.getFont());
		// Selected boxes get a yellow border and badge, boxes of the currently active dialog get a
		// white one, and all others get a badge in the box color; every branch ends in black for
		// the number.
		if (selected) {
			Stroke s = g.getStroke();
			g.setStroke(new BasicStroke(2.0F));
			g.setColor(Color.yellow);
			g.drawRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
			g.setStroke(s);
			g.fillOval(numx, numy, 16, 16);
			g.setColor(Color.black);
		} else {
			if (currentActiveDialog == dialogNumber) {
				Stroke s = g.getStroke();
				g.setStroke(new BasicStroke(2.0F));
				g.setColor(Color.white);
				g.drawRoundRect(editorx, editory, 200, calculatedHeight, 5, 5);
				g.setStroke(s);
				g.fillOval(numx, numy, 16, 16);
				g.setColor(Color.black);
			} else {
				g.setColor(optionBackground);
				g.fillOval(numx, numy, 16, 16);
				g.setColor(Color.black);
			}
		}
		String nums = "" + (this.order + 1);
		// Centers the number on the badge by shifting it left by half its width.
		int nw = metrics.stringWidth(nums) / 2;
		g.drawString(nums, (numx + 8) - nw, numy + 12);

		Shape clip = g.getClip();

		// Text is clipped to the box intersected with the caller's clip, and that clip is restored
		// afterwards so later drawing is unaffected.
		Area newClipArea = new Area(new Rectangle2D.Float(editorx, editory, 200,
				calculatedHeight));
		newClipArea.intersect(new Area(clip));
		g.setClip(newClipArea);
		g.setColor(Color.white);
		int x = 5;
		int y = 16;
		// Must repeat the measuring loop's wrap rule exactly, or the text would overflow or
		// underfill calculatedHeight.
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
	}

	/**
	 * The dialog is placed using its 50x50 placeholder size before pack, so its top-left lands 25
	 * pixels up and left of (x, y) whatever its packed size.
	 */
	public void edit(int x, int y) {
		final Panel panel = new Panel();
		final JDialog d = new JDialog((Frame) null);
		// Because the dialog is modal, setVisible below blocks until Done or Cancel disposes it.
		d.setModal(true);
		d.setUndecorated(true);
		Dimension size = new Dimension(50, 50);
		d.setSize(size);
		d.setLocation((int) (x - size.getWidth() / 2.0D),
				(int) (y - size.getHeight() / 2.0D));
		JButton doneButton = new JButton("Done");
		doneButton.addActionListener(new ActionListener() {
			// Text and availability are copied only on Done; Cancel leaves the option untouched.
			public void actionPerformed(ActionEvent arg0) {
				d.dispose();
				Option.this.text = panel.field.getText();
				Option.this._available = panel.checkbox.isSelected();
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
		d.getContentPane().add(outerPanel);
		d.pack();
		d.setVisible(true);
	}

	/**
	 * Form pre-filled from the enclosing option; edit's Done handler reads its field and checkbox
	 * back.
	 */
	class Panel extends JPanel {
		private static final long serialVersionUID = 1L;
		JTextField field = new JTextField(30);
		JCheckBox checkbox = new JCheckBox("Available");

		Panel() {
			super(new GridBagLayout());
			build();
			checkbox.setSelected(Option.this._available);
			field.setText(Option.this.text);
			SpellChecker.register(field);
		}

		private void build() {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.EAST;
			add(new JLabel("Choice"), gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx += 1;
			add(field, gbc);
			gbc.gridx += 1;
			add(checkbox, gbc);
		}
	}
}
