/*
 * Plain mutable record for a named skyline feature: an id and name, an optional tag and kind, a
 * timestamp, an integer height, a distance and a visibility flag.
 */
package app.capture;

import java.util.Date;

public class Landmark {
	public String id;
	public String name;
	public String tag;
	public String kind;
	public Date timestamp;
	public int height;
	public float distance;
	public boolean visible;
	
	public Landmark() {}
	
	public Landmark(String id, String name, int height, float distance, boolean visible, Date timestamp) {
		super();
		
		this.id = id;
		this.name = name;
		this.height = height;
		this.distance = distance;
		this.visible = visible;
		this.timestamp = timestamp;
	}
	
	/**
	 * Full constructor for when tag and kind must carry over, as when RankedPeak copies a Peak;
	 * the shorter constructor leaves both null.
	 */
	public Landmark(String id, String name, int height, float distance, boolean visible, Date timestamp, String tag, String kind) {
		super();
		
		this.id = id;
		this.name = name;
		this.height = height;
		this.distance = distance;
		this.visible = visible;
		this.timestamp = timestamp;
		this.tag = tag;
		this.kind = kind;
	}
}
