/*
 * Parses JSON text into an instance of the given class with Gson, creating a new Gson on each
 * call; of is a shorthand factory.
 */
package mate.steel.com.t620.network;

import com.google.gson.Gson;

public class GsonParser<T> implements Parser<T> {

    protected Class<T> type;

    public GsonParser(Class<T> type) {
        this.type = type;
    }

    @Override
    public T parse(String json) {
        return new Gson().fromJson(json, type);
    }

    public static <T> GsonParser<T> of(Class<T> type) {
        return new GsonParser<>(type);
    }
}
