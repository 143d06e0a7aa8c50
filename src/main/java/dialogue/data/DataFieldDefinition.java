/*
 * A serializable field description holding a name, a dynamic flag and a list of string values,
 * alongside an enum of field kinds.
 */
package dialogue.data;

import java.io.Serializable;
import java.util.List;

public class DataFieldDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;
	public enum Type {STRING,INT,ENUM,FLOAT,RECT,BOOL}
	public String name;
	public boolean dynamic;
	public List<String> values;
}
