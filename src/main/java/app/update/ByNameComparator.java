/*
 * Orders NamedValue items by comparing their names' toString forms, case-sensitively.
 */
package app.update;

import java.util.Comparator;

final class ByNameComparator implements Comparator<NamedValue<?>> {
	@Override
	public int compare(NamedValue<?> o1, NamedValue<?> o2) {
		return o1.getName().toString().compareTo(o2.getName().toString());
	}
}
