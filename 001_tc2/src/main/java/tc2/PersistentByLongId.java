package tc2;

import java.util.Date;

/**
 * Base of the persistent classes keyed by a Long id. The mappings keep lastUpdated current on
 * every save.
 */
public class PersistentByLongId {

	private Long id;
	private Date lastUpdated;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	protected void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
