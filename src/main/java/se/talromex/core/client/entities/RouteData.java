package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * The road path leading to a destination, as computed by the server.
 */
public class RouteData implements Serializable {
	/**
	 * Each point is a [latitude, longitude] pair, in travel order.
	 */
	private double[][] routePoints;

	public RouteData() {
	}

	public double[][] getRoutePoints() {
		return routePoints;
	}

	public void setRoutePoints(double[][] routePoints) {
		this.routePoints = routePoints;
	}

}
