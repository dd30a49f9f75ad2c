/*
 * Sustituye a eu.gnome.morena.Device del SDK de escáneres Morena (comercial, no lo sirve ningún
 * repositorio): un escáner, que el programa reconoce por su toString. Aquí no hay ninguno.
 */
package eu.gnome.morena;

/**
 * Dispositivo de escaneo.
 */
public interface Device {
}
