/*
 * Holds one dictionary value with its unit; the key is stored but has no getter.
 */
package renlador.dictionary;

public class ValueEntry
{
private String key = "";
private String value ;
private String unit = "";

public ValueEntry(String _key, String _value, String _unit)
{
	key = _key;
	value = _value;
	unit = _unit;
}

public String getValue()
{
	return this.value;
}

public String getUnit()
{
	return this.unit;
}

}
