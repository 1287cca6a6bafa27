package info.telsavo.TravelInterpreter.util;

/**
 * Marker shared by Main and the fragments.
 */
public interface IConstants {
}
