package dralalio.launcher.weather

/** Stored weather coordinates. */
data class LocationInfo(val lat: Float, val lng: Float)
