// Stand-in for Lightman's Currency's MoneyStorage: the money held by a bank account, one amount per chain.
package io.github.lightman314.lightmanscurrency.api.money.value;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MoneyStorage {
    private final Map<String, Long> byChain = new TreeMap<>();

    /** One value per chain that holds money; empty when there is none. */
    public List<MoneyValue> allValues() {
        List<MoneyValue> values = new ArrayList<>();
        byChain.forEach((chain, amount) -> {
            if (amount > 0) {
                values.add(CoinValue.fromNumber(chain, amount));
            }
        });
        return values;
    }

    /** The base units held of a chain. */
    public long valueOf(String chain) {
        return byChain.getOrDefault(chain, 0L);
    }

    public void addValue(MoneyValue value) {
        byChain.merge(value.getChain(), value.getCoreValue(), Long::sum);
    }

    public void removeValue(MoneyValue value) {
        byChain.merge(value.getChain(), -value.getCoreValue(), Long::sum);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        byChain.forEach(json::addProperty);
        return json;
    }

    public void load(JsonElement json) {
        json.getAsJsonObject().entrySet().forEach(entry -> byChain.put(entry.getKey(), entry.getValue().getAsLong()));
    }
}
