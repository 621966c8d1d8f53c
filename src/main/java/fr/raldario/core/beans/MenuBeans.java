/*
 * Maps a menu entry with a label and a title to the "menu" table and ties it to its owning user
 * through a foreign key.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MenuBeans.TABLE_NAME)
public class MenuBeans extends AbstractBeans {

	public static final String TABLE_NAME = "menu";
	public static final String COLUMN_USER = "user";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_TITLE = "title";

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;
	
	@DatabaseField(columnName = COLUMN_TITLE)
	private String title;
	
	@JsonIgnore
	@DatabaseField(columnName = COLUMN_USER, foreign = true)
	private UserBeans user;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public UserBeans getUser() {
		return user;
	}

	public void setUser(UserBeans user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "MenuBeans{" +
				"label='" + label + '\'' +
				", title='" + title + '\'' +
				", user=" + user +
				'}';
	}

}
