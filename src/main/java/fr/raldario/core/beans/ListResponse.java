/*
 * Wraps a list of beans for JSON exchange together with a last-update date and a size counter, and
 * lets callers loop over the beans directly with for-each.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ListResponse<R extends AbstractBeans> implements Iterable<R> {

	/**
	 * Starts as an empty list; setBeans can replace it with null, which is why both init methods
	 * recreate a list before adding.
	 */
	protected List<R> beans = new ArrayList<R>();
	/**
	 * Omitted from JSON when null; otherwise converted through the DateTime serializer pair.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = DateTimeSerializer.class)
	@JsonDeserialize(using = DateTimeDeserializer.class)
	protected Date lastUpdateDate;
	/**
	 * Changed only through setSize and not updated when beans are added, so it can differ from
	 * beans.size().
	 */
	protected int size;

	public List<R> getBeans() {
		return beans;
	}

	public void setBeans(List<R> beans) {
		this.beans = beans;
	}

	public void initFromRestBeansList(List<R> beans) {
		if (this.beans == null) {
			this.beans = new ArrayList<R>();
		}
		// Appends rather than replaces, so two calls keep both batches; a null argument makes
		// addAll throw NullPointerException.
		this.beans.addAll(beans);
	}

	public void initFromRestBeans(R beans) {
		if (this.beans == null) {
			this.beans = new ArrayList<R>();
		}
		this.beans.add(beans);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	@Override
	public String toString() {
		return "ListResponse [beans=" + beans + ", lastUpdateDate=" + lastUpdateDate + ", size=" + size + "]";
	}

	@Override
	public Iterator<R> iterator() {
		if (beans == null) {
			return null;
		}
		return beans.iterator();
	}

	public boolean isEmpty() {
		return beans.isEmpty();
	}

	public void setEmpty(boolean isEmpty) {
	}

}
