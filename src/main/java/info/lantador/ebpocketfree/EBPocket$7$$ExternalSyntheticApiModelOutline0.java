/*
 * Declares an empty final class that has no fields, methods or constructors.
 */
package info.lantador.ebpocketfree;

public final class EBPocket$7$$ExternalSyntheticApiModelOutline0 {
}
