/*
 * Defines one node of a dialogue graph for the editor: its texts, flags, event and requirement
 * strings, and its list of options. write() exports the node as newline-separated text, draw()
 * lays out and paints it as a rounded box, and edit() opens a modal form whose Done button copies
 * the form back into the fields. Each option's order must match its index in options; readObject
 * restores that after deserialization and swapOpions relies on it. The word layout and height that
 * draw() computes are cached in fields and reused while the display string is unchanged.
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
import java.awt.Image;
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
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Conversation extends Displayable {
    private static final long serialVersionUID = 1L;

    // Separator line between the texts of one node in the plain-text export
    public static final String BREAK = "!_@~~@_!";

    /**
     * Its conversation is drawn with the anchor image when this is 0.
     */
    public int id = 0;
    /**
     * Used as an index into the conversations list passed to drawConnections, not matched against
     * id.
     */
    public int returnId = 0;
    public String returnDialogName = "";
    public String text = "";
    public String repeattext = "";
    public boolean once = false;
    public boolean fallthrough = false;
    public String questevent = "";
    public String playerevent = "";
    public String questrequirement = "";
    public String environmentalrequirement = "";
    public boolean _available = true;
    public List<Option> options = new ArrayList<Option>();

    private static Image anchorImage = null;

    /**
     * Height cached by draw(); unlike the fields below it is not transient, so it is serialized.
     */
    private int calculatedHeight = 0;
    transient private String lastDisplayText = "";
    /**
     * Display text split into lines, then into whitespace-separated words; rebuilt by draw() and
     * read by its paint loop.
     */
    transient private String[][] words = null;
    /**
     * Chooses the background color and is compared with the active dialog to pick the outline.
     */
    transient public int dialogNumber = 0;

    /**
     * Writes one value per line in fixed order. text and repeattext are each followed by a BREAK
     * line, so a reader can tell where multi-line text ends. The player event goes through
     * Script.write with no newline added here. Then comes the option count, and each option is
     * wrapped in "[" and "]" lines. getBytes uses the platform default charset.
     */
    public void write(OutputStream output) throws IOException {
        output.write((id + "").getBytes());
        output.write("\n".getBytes());
        output.write((returnId + "").getBytes());
        output.write("\n".getBytes());
        output.write((returnDialogName == null ? "" : returnDialogName).getBytes());
        output.write("\n".getBytes());
        output.write(text.getBytes());
        output.write("\n".getBytes());
        output.write(BREAK.getBytes());
        output.write("\n".getBytes());
        output.write(repeattext.getBytes());
        output.write("\n".getBytes());
        output.write(BREAK.getBytes());
        output.write("\n".getBytes());
        output.write((once ? "true" : "false").getBytes());
        output.write("\n".getBytes());
        output.write((fallthrough ? "true" : "false").getBytes());
        output.write("\n".getBytes());
        output.write(questevent.getBytes());
        output.write("\n".getBytes());
        Script script = new Script(playerevent);
        script.write(output);
        output.write(questrequirement.getBytes());
        output.write("\n".getBytes());
        output.write(environmentalrequirement.getBytes());
        output.write("\n".getBytes());
        output.write((_available ? "true" : "false").getBytes());
        output.write("\n".getBytes());
        output.write((options.size() + "").getBytes());
        output.write("\n".getBytes());
        for (Option o : options) {
            output.write("[\n".getBytes());
            o.write(output);
            output.write("]\n".getBytes());
        }
    }

    /**
     * Requires each option's order to equal its list index. Example with [A,B,C,D]: swapping B(1)
     * and D(3) removes index 3, then index 1, leaving [A,C]. It then inserts D at 1 to give
     * [A,D,C] and B at 3 to give [A,D,C,B]. Removing the higher index first and inserting the
     * lower first keeps every index valid.
     */
    public void swapOpions(Option o1, Option o2) {
        if (o1.getOrder() == o2.getOrder())
            return;
        // Order the pair so o1 is the lower index; the remove and insert steps depend on it.
        if (o1.getOrder() > o2.getOrder()) {
            Option to = o1;
            o1 = o2;
            o2 = to;
        }
        options.remove(o2.getOrder());
        options.remove(o1.getOrder());
        int o1o = o2.getOrder();
        int o2o = o1.getOrder();
        options.add(o2o, o2);
        options.add(o1o, o1);
        o1.setOrder(o1o);
        o2.setOrder(o2o);
    }

    public static final Color returnColor = new Color(128, 100, 47);
    /**
     * Eight shades cycled by dialogNumber modulo the length; dialogNumber 10 picks index 2.
     */
    static public final Color[] conversationBackgrounds = new Color[] { new Color(0, 82, 133),
            new Color(0, 103, 132), new Color(0, 125, 132), new Color(0, 132, 117), new Color(0, 132, 95),
            new Color(0, 132, 72), new Color(0, 132, 50), new Color(0, 132, 28) };

    /**
     * The return line is drawn only when returnId is non-negative, returnDialogName is null, the
     * node does not return to itself, and no dialog filter is set. With a filter, only options
     * whose destinationDialogName equals forDialog are drawn, and each is told it is in filtered
     * mode.
     */
    public void drawConnections(Graphics2D g, List<Conversation> conversations, String forDialog) {
        if (returnId >= 0 && returnDialogName == null && returnId != id && forDialog == null) {
            Conversation c = conversations.get(returnId);
            drawLine(g, returnColor, c);
        }
        for (Option o : options) {
            if (forDialog != null && (o.destinationDialogName == null || !o.destinationDialogName.equals(forDialog)))
                continue;
            o.drawConnections(g, this, conversations, forDialog != null);
        }
    }

    /**
     * Adds the separator only when there is repeat text, so draw() paints a divider between the
     * two texts.
     */
    public String getDisplayString() {
        if (repeattext != null && repeattext.length() > 0)
            return text + "\n" + BREAK + "\n" + repeattext;
        return text;
    }

    /**
     * Lays out words in a fixed 200-pixel box: baselines start at 16 and step by 12, and words are
     * 5 pixels apart. A word wraps once x + width + 5 would pass 190. For example, from x=5 a
     * 180-pixel word just fits (190), and a 181-pixel word moves to a new line.
     */
    public void draw(Graphics2D g, int currentActiveDialog) {
        Color conversationBackground = Conversation.conversationBackgrounds[dialogNumber
                % Conversation.conversationBackgrounds.length];
        String ds = getDisplayString();

        // Layout is rebuilt when no height is cached or the display string object differs from the
        // last one laid out.
        if (calculatedHeight == 0 || lastDisplayText != ds) {
            FontMetrics metrics = g.getFontMetrics(g.getFont());
            String[] lines = ds.split("\n");
            words = new String[lines.length][];
            int count = 0;
            for (String lineText : lines) {
                // A BREAK line becomes its own single-word array, which the paint loop recognizes.
                words[count++] = lineText.split("[\\s]");
            }
            int x = 5;
            int y = 16;
            boolean justStarted = true;
            int w = 200;
            for (String[] line : words) {
                if (!justStarted) {
                    x = 5;
                    y += 12;
                }
                justStarted = false;
                for (String word : line) {
                    int width = metrics.stringWidth(word);
                    if (x + width + 5 > w - 10) {
                        x = 5;
                        y += 12;
                    }
                    x += width + 5;
                }
            }
            // One extra line of padding below the last baseline; a single short line gives 16 + 12
            // = 28.
            calculatedHeight = y + 12;
            lastDisplayText = ds;
        }
        // Sets the size fields other code reads for this box, such as hit areas and connection
        // endpoints.
        width = 200;
        height = calculatedHeight;
        g.setColor(conversationBackground);
        g.fillRoundRect(editorx, editory, width, calculatedHeight, 5, 5);

        // Selection wins over the active-dialog outline, so a selected node in the active dialog
        // shows yellow, not white.
        if (selected) {
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke(2));
            g.setColor(Color.yellow);
            g.drawRoundRect(editorx, editory, width, calculatedHeight, 5, 5);
            g.setStroke(s);
        } else if (currentActiveDialog == dialogNumber) {
            Stroke s = g.getStroke();
            g.setStroke(new BasicStroke(2));
            g.setColor(Color.white);
            g.drawRoundRect(editorx, editory, width, calculatedHeight, 5, 5);
            g.setStroke(s);
        }

        if (id == 0) {
            // Loaded once into a static shared by all conversations. If reading fails, the trace
            // is printed and the field stays null, so the next draw tries again.
            if (anchorImage == null) {
                try {
                    anchorImage = ImageIO.read(ClassLoader.getSystemResource("images/editor/anchor.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.drawImage(anchorImage, editorx - 15, editory - 15, null);
        }

        // Intersect with the existing clip so text stays inside the box without widening the
        // caller's clip. The clip is restored before the options are painted.
        Shape clip = g.getClip();
        Area newClipArea = new Area(new Rectangle2D.Float(editorx, editory, width, calculatedHeight));
        newClipArea.intersect(new Area(clip));
        g.setClip(newClipArea);
        g.setColor(Color.white);

        FontMetrics metrics = g.getFontMetrics(g.getFont());
        int x = 5;
        int y = 16;
        boolean justStarted = true;
        int w = width;
        // Repeats the measuring pass exactly so the words land where calculatedHeight assumed.
        for (String[] line : words) {
            if (!justStarted) {
                x = 5;
                y += 12;
            }
            justStarted = false;
            for (String word : line) {
                // This local shadows the width field; w holds the box width.
                int width = metrics.stringWidth(word);
                if (x + width + 5 > w - 10) {
                    x = 5;
                    y += 12;
                }
                if (BREAK.equals(word)) {
                    if (!selected)
                        g.setColor(conversationBackground.darker());
                    g.drawLine(editorx, editory + y - 4, editorx + w, editory + y - 4);
                    g.setColor(Color.white);
                } else
                    g.drawString(word, editorx + x, editory + y);
                x += width + 5;
            }
        }
        g.setClip(clip);
        for (Option o : options) {
            o.draw(g, currentActiveDialog);
        }
    }

    /**
     * Only this node's options are hit-tested; a point on the node's own box returns null here.
     */
    public Displayable find(int x, int y) {
        for (Option o : options) {
            if (o.inside(x, y))
                return o;
        }
        return null;
    }

    @Override
    public void edit(int x, int y) {
        final Panel panel = new Panel();
        final JDialog d = new JDialog((Frame) null);
        d.setModal(true);
        d.setUndecorated(true);
        Dimension size = new Dimension(50, 50);
        ActionListener a = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                d.dispose();
                text = panel._text.getText();
                repeattext = panel._repeattext.getText();
                once = panel._once.isSelected();
                fallthrough = panel._fallthrough.isSelected();
                // An empty combo selection stores null, not an empty string.
                questevent = panel._questevent.getSelectedItem() == null ? null
                        : panel._questevent.getSelectedItem().toString();
                playerevent = panel._playerevent.getText();
                questrequirement = panel._questrequirement.getSelectedItem() == null ? null
                        : panel._questrequirement.getSelectedItem().toString();
                environmentalrequirement = panel._environmentalrequirement.getText();
                _available = panel.__available.isSelected();
                Editor.editor.somethingChanged();
            }
        };
        JButton doneButton = new JButton("Done");
        doneButton.addActionListener(a);
        ActionListener c = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                d.dispose();
            }
        };
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(c);
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p2.add(cancelButton);
        p2.add(doneButton);
        JPanel p3 = new JPanel(new BorderLayout());
        p3.add(panel, BorderLayout.CENTER);
        p3.add(p2, BorderLayout.SOUTH);
        p3.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black),
                        BorderFactory.createRaisedBevelBorder()));
        // The point is shifted by half of a fixed 50x50 size, then clamped on screen with 30
        // pixels kept free at the bottom. Example on a 1920x1080 screen with a 600x400 dialog,
        // clicked at (1800,900): x=1775 is pulled back to 1320, and y=875 becomes 1080-400-30=650.
        x = (int) (x - (size.getWidth() / 2.0));
        y = (int) (y - (size.getHeight() / 2.0));
        d.getContentPane().add(p3);
        // pack() must run before getSize() so the clamping uses the real dialog size.
        d.pack();
        Dimension s = d.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x + s.width > screenSize.width)
            x = screenSize.width - s.width;
        if (y + s.height > screenSize.height - 30)
            y = screenSize.height - s.height - 30;
        d.setLocation(x, y);
        d.setVisible(true);
    }

    /**
     * Order and the back-reference are rebuilt from list positions, keeping the index rule
     * swapOpions depends on. A null environmental requirement becomes "" so write() can call
     * getBytes on it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (int t = 0; t < options.size(); t++) {
            options.get(t).setOrder(t);
            options.get(t).setConversation(this);
        }
        if (environmentalrequirement == null)
            environmentalrequirement = "";
    }

    /**
     * Inner class: the form reads the enclosing conversation's current field values when it is
     * built. The combo boxes list the quest events and requirements for the editor's current act
     * and scene.
     */
    class Panel extends JPanel {
        private static final long serialVersionUID = 1L;

        JTextArea _text = new JTextArea(6, 40);
        JTextArea _repeattext = new JTextArea(6, 40);
        JCheckBox _once = new JCheckBox("Once");
        JCheckBox _fallthrough = new JCheckBox("Fallthrough");
        JComboBox _questevent = new JComboBox(Dialogue.getQuestEvents(Editor.getAct(), Editor.getScene()));
        JPlayerEventArea _playerevent = new JPlayerEventArea();
        JComboBox _questrequirement = new JComboBox(
                Dialogue.getQuestRequirements(Editor.getAct(), Editor.getScene()));
        JTextField _environmentalrequirement = new JTextField(40);
        JCheckBox __available = new JCheckBox("Available");

        /**
         * Components are placed first, then filled from the conversation's fields. The combo boxes
         * are editable, so values outside their lists can still be shown and typed.
         */
        Panel() {
            super(new GridBagLayout());
            build();

            {
                _text.setLineWrap(true);
                _repeattext.setLineWrap(true);
                _text.setWrapStyleWord(true);
                _repeattext.setWrapStyleWord(true);
                _text.setText(text);
                _repeattext.setText(repeattext);
                _environmentalrequirement.setText(environmentalrequirement);
                _environmentalrequirement.setToolTipText(
                        "This is a condition measured against enviromental information, such as 'level>5 and rac=\"elf\"'.");
                _once.setSelected(once);
                _once.setToolTipText("This conversation will only happen once.");
                _fallthrough.setSelected(fallthrough);
                _fallthrough.setToolTipText(
                        "This conversation will skip if it only has one destination option.");
                _questevent.setEditable(true);
                _questevent.setSelectedItem(questevent);
                _questevent.setToolTipText(
                        "This is the event added to the quest events stack when completed. This can trigger other chats or quest Objectives.");
                _playerevent.setEditable(true);
                _playerevent.setText(playerevent);
                _playerevent.setToolTipText("This is the event that will be broadcast into the player object.");
                _questrequirement.setEditable(true);
                _questrequirement.setSelectedItem(questrequirement);
            }
            _questrequirement.setToolTipText(
                    "These events must be matched before this conversation will work. They can be comma seperated and if you proceed the even with ! it will requree that that even has not happened.");
            __available.setSelected(_available);
            SpellChecker.register(_text);
            SpellChecker.register(_repeattext);
        }

        /**
         * One GridBagConstraints is reused for every add, so each row resets gridx, gridy, anchor
         * and, where changed, fill and insets. The text areas span three grid rows, so the next
         * row starts 3 lower. This puts the checkboxes at row 6 and the last row, Available, at
         * row 11.
         */
        private void build() {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Text"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx++;
            gbc.gridheight = 3;
            add(_text, gbc);

            gbc.gridx = 0;
            gbc.gridy += 3;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Repeat Text"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridheight = 3;
            gbc.gridx++;
            add(_repeattext, gbc);

            gbc.gridheight = 1;
            gbc.gridx = 0;
            gbc.gridy += 3;
            gbc.anchor = GridBagConstraints.EAST;
            JPanel checkBoxes = new JPanel(new FlowLayout(FlowLayout.LEFT));
            checkBoxes.add(_once);
            checkBoxes.add(_fallthrough);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx++;
            add(checkBoxes, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Quest Event"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx++;
            add(_questevent, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Player Events"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            JScrollPane pesp = new JScrollPane(_playerevent);
            pesp.setMinimumSize(new Dimension(200, 50));
            pesp.setPreferredSize(new Dimension(200, 50));
            gbc.insets = new Insets(0, 2, 0, 0);
            add(pesp, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            // Undo the horizontal fill and left inset set for the player-event row so they do not
            // carry over to later rows.
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Quest Requirement"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx++;
            add(_questrequirement, gbc);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            add(new JLabel("Environmental Requirement"), gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx++;
            add(_environmentalrequirement, gbc);

            // Available gets no label and sits in the value column.
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx++;
            add(__available, gbc);
        }
    }
}
