package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Commentaire sur une entité, kept as received from the server.
 */
@Deprecated
@DatabaseTable(tableName = EntityCommentBeans.TABLE_NAME)
public class EntityCommentBeans extends AbstractBeans {

    private static final long serialVersionUID = -4388307786329180245L;

    public static final String TABLE_NAME = "entityComment";
}
