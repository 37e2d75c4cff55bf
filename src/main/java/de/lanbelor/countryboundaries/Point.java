package de.lanbelor.countryboundaries;

/** A point in the table's integer coordinates, as CountryAreas reads it. */
class Point
{
	final int x, y;

	Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Point p = (Point) o;
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode()
	{
		return 31 * x + y;
	}

	@Override
	public String toString()
	{
		return x + "," + y;
	}
}
