/*
 * A serializable, named data set with a description and a list of field definitions.
 */
package dialogue.data;

import dialogue.Displayable;

import java.io.Serializable;
import java.util.List;

public class DataSetDefinition extends Displayable implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not stored in the file; DataView sets it from the file name after
	 * reading.
	 */
	public transient String name;
	public String description;
	public List<DataFieldDefinition> fields;
	@Override
	public void edit(int column, int row) {
		
	}
	@Override
	public String toString()
	{
		// JTable's default renderer shows this value, so the data-set list displays names.
		return name;
	}

}
