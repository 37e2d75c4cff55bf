/*
 * Tests whether a point lies in a country by counting the outer polygons that contain it and
 * subtracting the holes that contain it. Equality, hashing and text output use the ID and both
 * polygon arrays deeply.
 */
package de.westnordost.countryboundaries;

import java.util.Arrays;

/** All areas of one country, mapped to an ID: outer polygons together with their holes. */
class CountryAreas
{
	final String id;
	final Point[][] outer;
	final Point[][] inner;

	CountryAreas(String id, Point[][] outer, Point[][] inner)
	{
		this.id = id;
		this.outer = outer;
		this.inner = inner;
	}

	boolean covers(Point p)
	{
		// Inside one outer ring and one hole nets zero, so outside; inside two outer rings and one
		// hole nets one, so inside.
		int countIn = 0;
		for (Point[] polygon : outer)
		{
			if (isPointInPolygon(p, polygon)) ++countIn;
		}
		for (Point[] polygon : inner)
		{
			if (isPointInPolygon(p, polygon)) --countIn;
		}
		return countIn > 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CountryAreas that = (CountryAreas) o;
		return id.equals(that.id) && Arrays.deepEquals(inner, that.inner) && Arrays.deepEquals(outer, that.outer);
	}

	@Override
	public int hashCode()
	{
		int result = id.hashCode();
		result = 31 * result + Arrays.deepHashCode(outer);
		result = 31 * result + Arrays.deepHashCode(inner);
		return result;
	}

	@Override
	public String toString()
	{
		return id + ":" + Arrays.deepToString(outer) + " - " + Arrays.deepToString(inner);
	}

	private static boolean isPointInPolygon(Point point, Point[] polygon)
	{
		if(polygon.length == 0)
			return false;
		// Starting from the last vertex closes the ring, so the edge back to the first vertex is
		// tested too.
		Point last = polygon[polygon.length - 1];
		int windingNumber = 0;
		for (Point current : polygon)
		{
			// Upward edge crossings with the point on the left add one, downward crossings with it
			// on the right subtract one.
			if (last.y <= point.y)
			{
				if (current.y > point.y && isLeft(last, current, point) > 0)
				{
					windingNumber++;
				}
			}
			else
			{
				if (current.y <= point.y && isLeft(last, current, point) < 0)
				{
					windingNumber--;
				}
			}
			last = current;
		}
		return windingNumber != 0;
	}

	private static long isLeft(Point p0, Point p1, Point p2)
	{
		// Widened to long so the cross product cannot overflow int.
		long p1x = p1.x, p2x = p2.x, p0x = p0.x, p1y = p1.y, p2y = p2.y, p0y = p0.y;
		return (p1x - p0x) * (p2y - p0y) - (p2x - p0x) * (p1y - p0y);
	}
}
