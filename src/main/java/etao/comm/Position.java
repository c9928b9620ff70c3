package etao.comm;

/**
 * This is filled from a P line in field order: id, timestamp, lat, lon, vel, rum.
 */
public class Position {
	/* identificador del equipo */
	public int id;
	/* timestamp del equipo en string */
	public String timestamp;
	/* Latitud */
	public double lat;
	/* Longitud */
	public double lon;
	/* Velocidad */
	public double vel;
	/* Rumbo */
	public int rum;
}
