/*
 * Holds one dialogue's conversations and keeps a static registry of dialogues grouped by act and
 * scene, from which sorted, distinct event names are gathered. Conversation ids are kept equal to
 * list positions: new ones take the current size, and deleting one shifts later ids and local jump
 * targets down. Drawing runs in two passes: draw paints conversations and quests, then the
 * connection methods draw links and coloured event lines from each raised event to every
 * requirement or objective it matches. write emits a plain-text form and closes the stream.
 */
package dialogue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dialogue implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Serialized with the dialogue; the position of each entry matches its id.
	 */
	public List<Conversation> conversations = new ArrayList<Conversation>();
	/**
	 * Static, so it is shared by every instance and never serialized; keys have the form act +
	 * "//" + scene.
	 */
	private static Map<String, List<Dialogue>> dialogs = new HashMap<String, List<Dialogue>>();
	
	/**
	 * Transient, so it is not saved; the editor derives it from the file name after loading.
	 */
	public transient String name;
	public transient List<Quest.QuestDisplayable> quests = null;
	
	/**
	 * Line colour for a requirement written as "!event", meaning the event blocks it.
	 */
	public final static Color preventsBackground = new Color(186, 35, 35);
	public final static Color enablesBackground = new Color(0, 198, 194);
	public final static Color objectiveBackground = new Color(241, 246, 0);
	
	/**
	 * Returns each distinct questevent found in the act and scene, sorted; an unknown act or scene
	 * gives an empty array.
	 */
	public static String[] getQuestEvents(String act, String scene) {
		Set<String> events = new HashSet<String>();
		List<Dialogue> dialogs = findDialogs(act, scene);
		for (Dialogue d : dialogs) {
			for (Conversation c : d.conversations)
				events.add(c.questevent);
		}
		String eventArray[] = events.toArray(new String[events.size()]);
		Arrays.sort(eventArray);
		return eventArray;
	}
	
	public void setQuests(List<Quest.QuestDisplayable> quests) {
		this.quests = quests;
	}
	public static String[] getPlayerEvents(String act, String scene) {
		Set<String> events = new HashSet<String>();
		List<Dialogue> dialogs = findDialogs(act, scene);
		for (Dialogue d : dialogs) {
			for (Conversation c : d.conversations)
				events.add(c.playerevent);
		}
		String eventArray[] = events.toArray(new String[events.size()]);
		Arrays.sort(eventArray);
		return eventArray;
	}
	/**
	 * Adds whole requirement strings without splitting them, so "a,!b" becomes a single entry next
	 * to the plain events.
	 */
	public static String[] getQuestRequirements(String act, String scene) {
		Set<String> events = new HashSet<String>();
		List<Dialogue> dialogs = findDialogs(act, scene);
		for (Dialogue d : dialogs) {
			for (Conversation c : d.conversations) {
				events.add(c.questevent);
				events.add(c.questrequirement);
			}
		}
		String eventArray[] = events.toArray(new String[events.size()]);
		Arrays.sort(eventArray);
		return eventArray;
	}
	
	public static void addDialog(String act, String scene, Dialogue dialog) {
		findDialogs(act, scene).add(dialog);
	}
	/**
	 * Creates and stores an empty list for a new key, so the result is never null, and it returns
	 * the stored list itself, so adding to it changes the registry; act "1" and scene "town" map
	 * to key "1//town".
	 */
	public static List<Dialogue> findDialogs(String act, String scene) {
		String key = act + "//" + scene;
		if (!dialogs.containsKey(key))
			dialogs.put(key, new ArrayList<Dialogue>());
		return dialogs.get(key);
	}
	
	/**
	 * Writes the conversation count on the first line, then each conversation between "[" and "]"
	 * lines, and closes the stream, so the caller cannot write more.
	 */
	public void write(OutputStream output) throws IOException {
		output.write((""+conversations.size()).getBytes());
		output.write("\n".getBytes());
		for (Conversation c : conversations) {
			output.write("[\n".getBytes());
			c.write(output);
			output.write("]\n".getBytes());
		}
		output.close();
	}
	/**
	 * Later ids drop by one so they match positions again; local targets (no dialogue name) that
	 * pointed at the removed id become -1 and higher ones drop by one. Deleting id 2 of five turns
	 * id 4 into 3, a destination of 2 into -1 and one of 3 into 2.
	 */
	public void delete(Conversation conversation) {
		conversations.remove(conversation.id);
		for (Conversation c : conversations) { 
			if (c.id>conversation.id)
				c.id--;
			// The equality test must run before the decrement: otherwise a target of 3 would drop
			// to 2 and then be wrongly cleared. Targets naming another dialogue are left alone.
			if (c.returnDialogName==null && c.returnId==conversation.id)
				c.returnId=-1;
			if (c.returnDialogName==null && c.returnId>conversation.id)
				c.returnId--;
			for (Option o : c.options) {
				if (o.destinationDialogName==null && o.destinationId==conversation.id)
					o.destinationId=-1;
				if (o.destinationDialogName==null && o.destinationId>conversation.id)
					o.destinationId--;
			}
		}
	}
	/**
	 * Removes the option from the first conversation that holds it and renumbers that
	 * conversation's remaining options 0, 1, 2 and so on.
	 */
	public void delete(Option o) {
		for (Conversation c : conversations) {
			if (c.options.remove(o)) {
				for (int t = 0; t < c.options.size(); t++)
					c.options.get(t).setOrder(t);
				return;
			}
		}
	}
	/**
	 * Draws a line from d to each conversation, quest or objective whose comma-separated
	 * requirement names the event, using the prevents colour for "!event" and the enables colour
	 * otherwise. With event "closed", requirement "open,!closed" gets a prevents line. Tokens are
	 * not trimmed, so " closed" does not match. d itself is skipped.
	 */
	public void testQuestEvent(String event, Displayable d, Graphics2D g, List<Quest.QuestDisplayable> dquests) {
		for (Conversation oc : conversations) {
			if (oc==d) continue;
			if (oc.questrequirement!=null && oc.questrequirement.length()>0) {
				String[] requirements = oc.questrequirement.split(",");
				for (String r : requirements) {
					if (r.startsWith("!")) {
						if (r.substring(1).equals(event))
							d.drawLine(g, preventsBackground, oc);
					} else if (r.equals(event))
						d.drawLine(g, enablesBackground, oc);
				}
			}
		}
		// Is null when called from drawConversationConnections, so only this dialogue's
		// conversations are tested there.
		if (dquests!=null) {
			for (Quest.QuestDisplayable qd : dquests) {
				if (qd!=d && qd.getQuest().questrequirement!=null && qd.getQuest().questrequirement.length()>0) {
					String[] requirements = qd.getQuest().questrequirement.split(",");
					for (String r : requirements) {
						if (r.startsWith("!")) {
							if (r.substring(1).equals(event))
								d.drawLine(g, preventsBackground, qd);
						} else if (r.equals(event))
							d.drawLine(g, enablesBackground, qd);
					}
				}
				for (Objective o : qd.getQuest().objectives) {
					if (o.questrequirement!=null && o.questrequirement.length()>0) {
						String[] requirements = o.questrequirement.split(",");
						for (String r : requirements) {
							if (r.startsWith("!")) {
								if (r.substring(1).equals(event))
									d.drawLine(g, preventsBackground, o.getObjectiveDisplayable(qd.dialog));
							} else if (r.equals(event))
								d.drawLine(g, enablesBackground, o.getObjectiveDisplayable(qd.dialog));
						}
					}
					// Objectives whose own event equals the raised event get the objective colour,
					// not a requirement line.
					if (o.objectiveevent!=null && o.objectiveevent.length()>0) {
						if (o.objectiveevent.equals(event))
							d.drawLine(g, objectiveBackground, o.getObjectiveDisplayable(qd.dialog));
					}
				}
			}
		}
	}
	/**
	 * Passing a null dialogue name marks links as local to this dialogue; quest connections are
	 * drawn after all conversation lines.
	 */
	public void drawConnections(Graphics2D g, List<Quest.QuestDisplayable> dquests) {
		for (Conversation c : conversations) {
			c.drawConnections(g, conversations, null);
			if (c.questevent!=null && c.questevent.length()>0)
				testQuestEvent(c.questevent, c, g, dquests);
		}
		
		if (dquests!=null && dquests.size()>0) {
			for (Quest.QuestDisplayable q : dquests) { 
				if (q.getQuest().questevent!=null && q.getQuest().questevent.length()>0)
					testQuestEvent(q.getQuest().questevent, q, g, dquests);
				for (Objective o : q.getQuest().objectives) {
					if (o.questevent!=null && o.questevent.length()>0)
						testQuestEvent(o.questevent, o.getObjectiveDisplayable(q.dialog), g, dquests);
				}
				q.drawConnections(g, conversations); 
			}
		}
	}
	/**
	 * For each other dialogue d, draws links from this dialogue's conversations into d, event
	 * lines to d's conversations, and return outlines; each such d needs its name set.
	 */
	public void drawConversationConnections(Graphics2D g, List<Dialogue> dialogs) {
		for (Dialogue d : dialogs) {
			if (d==this) continue;
			for (Conversation c : conversations) {
				c.drawConnections(g, d.conversations, d.name);
				if (c.questevent!=null && c.questevent.length()>0)
					d.testQuestEvent(c.questevent, c, g, null);
				if (c.returnId>=0) {
					if (d.name.equals(c.returnDialogName)) {
						// returnId is used as a position in d's list, which holds because ids
						// match positions.
						Conversation rc = d.conversations.get(c.returnId);
						c.drawOutline(g, Conversation.returnColor, rc);
					}
				}
			}
		}
	}
	
	/**
	 * Quests are painted after conversations, so they appear on top.
	 */
	public void draw(Graphics2D g, List<Quest.QuestDisplayable> dquests, int currentActiveDialog) {
		for (Conversation c : conversations) {
			c.draw(g, currentActiveDialog);
		}		
		if (dquests!=null && dquests.size()>0) {
			for (Quest.QuestDisplayable q : dquests)
				q.draw(g);
		}
	}
	/**
	 * Quests and their objectives are tested before conversations, so they win where they overlap.
	 * Each conversation's own box is tested before its inner items. Uses the quests field, not a
	 * parameter.
	 */
	public Displayable find(int x, int y) {
		if (quests!=null && quests.size()>0) {
			for (Quest.QuestDisplayable q : quests) {

				if (q.inside(x, y)) return q;
			for (Objective o : q.getQuest().objectives) {
					if (o.getObjectiveDisplayable(q.dialog).inside(x, y)) return o.getObjectiveDisplayable(q.dialog);
				}
			}
		}
		for (Conversation c : conversations) {
			if (c.inside(x, y))
				return c;

			Displayable d = c.find(x, y);
			if (d!=null) return d;
		}
		return null;
	}

	public Conversation createConversation(int x, int y) {
		// In the demo build a fifth conversation is refused and null is returned.
		if (Editor.DEMO_VERSION && conversations.size()>=4) {
			Editor.showDemoMessage();
			return null;
		}
		Conversation c = new Conversation();
		c.id = conversations.size();		
		c.editorx = x;
		c.editory = y;
		// -1 means no return target.
		c.returnId = -1;
		conversations.add(c);
		return c;
	}
	
}
