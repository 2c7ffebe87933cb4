// Stand-in for Lightman's Currency's bank account: stored money with deposits and withdrawals, saved with its owner's data.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyStorage;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import net.minecraft.world.level.saveddata.SavedData;

public class BankAccount {
    private final MoneyStorage storedMoney = new MoneyStorage();
    private final SavedData owner;

    public BankAccount(SavedData owner) {
        this.owner = owner;
    }

    public MoneyStorage getStoredMoney() {
        return storedMoney;
    }

    /** Takes the amount and returns what was taken: an empty value (nothing taken) when the balance is short. */
    public MoneyValue withdrawMoney(MoneyValue amount) {
        if (amount.isEmpty() || !storedMoney.containsValue(amount)) {
            return CoinValue.fromNumber(amount.getChain(), 0);
        }
        storedMoney.removeValue(amount);
        setDirty();
        return amount;
    }

    public void depositMoney(MoneyValue amount) {
        storedMoney.addValue(amount);
        setDirty();
    }

    public void setDirty() {
        owner.setDirty();
    }
}
