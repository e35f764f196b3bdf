/*
 * Orders two dates earliest first, returning whatever Date.compareTo gives for the pair.
 */
package tc2.standalone;

import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator<Date>{
	final TableTexts texts;
	DateComparator(TableTexts tableTexts){
	texts = tableTexts;
	}

	@Override
	public int compare(Date date1, Date date2) {
		return date1.compareTo(date2);
	}

}
