/*
 * Reads an Action that is wrapped under an "action" key and ignores the wrapper's other keys. The
 * nested element is mapped by a new Gson that has no custom adapters, so this deserializer is not
 * called again for it.
 */
package com.tallelia.tele7solitaire.game;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ActionDeserializer implements JsonDeserializer<Action> {

    @Override
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonAction = jsonObject.get("action");
        return new Gson().fromJson(jsonAction, typeOfT);
    }
}
