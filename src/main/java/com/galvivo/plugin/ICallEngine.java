package com.galvivo.plugin;

/**
 * How the bridge answers the game engine: a JSON string for one of the engine's objects.
 */
public interface ICallEngine {
    void callEngine(String targetObject, String json);
}
