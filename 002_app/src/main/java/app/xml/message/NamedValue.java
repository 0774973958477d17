/*
 * Plain mutable holder of a name, a value and a type string, each with a getter and setter and no
 * checks.
 */
package app.xml.message;

public class NamedValue {
	private String name;
	private String value;
	private String type;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
