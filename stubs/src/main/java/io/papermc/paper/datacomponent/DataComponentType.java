// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.datacomponent;

/** A kind of data an item carries, by its key (minecraft:custom_model_data is "custom_model_data"). */
public interface DataComponentType {
    String key();

    /** A component that holds a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
