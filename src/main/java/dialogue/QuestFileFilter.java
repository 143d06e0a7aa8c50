/*
 * Accepts only files whose names end in .qst, ignoring letter case; the model passed in is only
 * stored.
 */
package dialogue;

import java.io.File;
import java.io.FileFilter;

class QuestFileFilter implements FileFilter {
    final Editor.QuestTableModel model;

    QuestFileFilter(Editor.QuestTableModel model) {
        this.model = model;
    }

    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".qst"))
            return true;
        else
            return false;
    }
}
