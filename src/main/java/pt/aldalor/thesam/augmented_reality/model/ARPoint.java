/*
 * Holds a named point with an id, an image string and a geographic Location built from latitude,
 * longitude and altitude, plus public x and y floats that callers set; getDistance gives the
 * metres to another Location, cut to an int by the cast.
 */
package pt.aldalor.thesam.augmented_reality.model;

import android.location.Location;

public class ARPoint {
	private final String name;
	private final Location location;
	private final String image;
	private final String id;
	public float x;
	public float y;

	public ARPoint(String id, String name, String image, double latitude, double longitude, double altitude) {
		this.name = name;
		location = new Location("ARPoint");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);

		this.image = image;
		this.id = id;
	}

	public Location getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public int getDistance(Location location) {
		return (int) this.location.distanceTo(location);
	}

	public String getImage() {
		return image;
	}

	public String getId() {
		return id;
	}
}
