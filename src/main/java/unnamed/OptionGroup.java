package unnamed;

import javax.microedition.lcdui.ChoiceGroup;

/***************************************************************************
 * OptionGroup is a customization of the ChoiceGroup, made appropriate
 * for exclusive selection of one of two or three options, with the
 * initial selection given on construction.
 ***************************************************************************/
public final class OptionGroup extends ChoiceGroup
{
	/**
	 * The selection must index an appended option: 0 to 2 here, 0 or 1 for the two-option forms.
	 * ChoiceGroup rejects other values.
	 */
	public OptionGroup(String label, int selection, String option1, String option2, String option3)
	{
		super(label, ChoiceGroup.EXCLUSIVE);
		super.append(option1, null); super.append(option2, null); super.append(option3, null);
		setSelection(selection);
	}

	public OptionGroup(String label, int selection, String option1, String option2)
	{
		super(label, ChoiceGroup.EXCLUSIVE);
		super.append(option1, null); super.append(option2, null);
		setSelection(selection);
	}

	public OptionGroup(String label, boolean selection, String option1, String option2)
	{
		super(label, ChoiceGroup.EXCLUSIVE);
		super.append(option1, null); super.append(option2, null);
		// True selects the first option, false the second.
		setSelection(true == selection ? 0 : 1);
	}

	// ---------------------------------------------------------------------
	// Select the option at the given index.
	// ---------------------------------------------------------------------
	private void setSelection(int selection)
	{
		// In an exclusive group, selecting one option clears the others.
		super.setSelectedIndex(selection, true);
	}

	// ---------------------------------------------------------------------
	// Return the index of the option currently selected by the user.
	// ---------------------------------------------------------------------
	public int getSelection()
	{
		// An exclusive group with options always has one selected, so this is always a valid
		// index.
		return(super.getSelectedIndex());
	}
}
