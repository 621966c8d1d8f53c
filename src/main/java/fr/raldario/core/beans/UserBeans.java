/*
 * Adds a role code, a password and a stored begin date to the staff columns for rows of the user
 * table. It also holds key and menu collections that carry no @DatabaseField, so ORMLite neither
 * reads nor writes them with the row. The copy constructor reuses the staff copy and then copies
 * these five fields, and clone() builds on it so the result keeps the UserBeans type.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

@SuppressWarnings("unused")
@DatabaseTable(tableName = UserBeans.TABLE_NAME)
public class UserBeans extends StaffBeans {

    public static final String TABLE_NAME = "user";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_BEGINDATE = "beginDate";
    public static final String COLUMN_ROLE_CODE = "roleCode";
    /**
     * Known role codes; nothing in this class checks that roleCode holds one of them.
     */
    public static final String USER_ROLE_ADMIN = "ADMIN";
    public static final String USER_ROLE_ACCUEIL = "ACCUEIL";

    protected static final long serialVersionUID = -7789109413921345594L;

    @DatabaseField(columnName = COLUMN_ROLE_CODE)
    protected String roleCode;

    @DatabaseField(columnName = COLUMN_PASSWORD)
    protected String password;

    /**
     * DATE_LONG makes ORMLite store the milliseconds since the epoch as a number, not the default
     * date column type used by the StaffBeans dates.
     */
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    @DatabaseField(columnName = COLUMN_BEGINDATE, dataType = DataType.DATE_LONG)
    protected Date beginDate;

    protected Collection<UserKeyBeans> keys;
    protected Collection<MenuBeans> menus;

    public UserBeans() {

    }

    public UserBeans(String name) {
        super(name);
    }

    /**
     * Both collections are copied by reference, so the copy and the source share the same list
     * objects. Because getKeys() is used here, copying a source whose keys was null also gives
     * that source a new empty list.
     */
    public UserBeans(UserBeans user) {
        super(user);
        this.setRoleCode(user.getRoleCode());
        this.setPassword(user.getPassword());
        this.setBeginDate(user.getBeginDate());
        this.setKeys(user.getKeys());
        this.setMenus(user.getMenus());
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    /**
     * Lazily creates an empty LinkedList, so this never returns null even after setKeys(null).
     * getMenus has no such guard and can return null.
     */
    public Collection<UserKeyBeans> getKeys() {
        if (keys == null) {
            keys = new LinkedList<UserKeyBeans>();
        }
        return keys;
    }

    public void setKeys(Collection<UserKeyBeans> keys) {
        this.keys = keys;
    }

    public Collection<MenuBeans> getMenus() {
        return menus;
    }

    public void setMenus(Collection<MenuBeans> menus) {
        this.menus = menus;
    }

    @Override
    public UserBeans clone() {
        return new UserBeans(this);
    }

    @Override
    public String toString() {
        return "UserBeans{" +
                "password='" + password + '\'' +
                ", beginDate=" + beginDate +
                ", roleCode='" + roleCode + '\'' +
                ", keys=" + keys +
                ", menus=" + menus +
                '}';
    }

}
