/*
 * Package-private holder for one named map point: coordinates, description, icon URL.
 */
package pt.aldalor.thesam.map.routemaps;

public class Point
{
	String mName;
	double mLatitude;
	double mLongitude;
	String mDescription;
	String mIconUrl;
}
