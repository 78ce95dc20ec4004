/*
 * Gson deserializer that builds a History from the "history" member of the incoming JSON object
 * and ignores its other members.
 */
package com.tallelia.tele7solitaire.game;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class HistoryDeserializer implements JsonDeserializer<History> {
    @Override
    public History deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A plain Gson is used, so adapters registered on the calling Gson do not apply to the
        // contents.
        JsonElement content = json.getAsJsonObject().get("history");
        return new Gson().fromJson(content, typeOfT);
    }
}
