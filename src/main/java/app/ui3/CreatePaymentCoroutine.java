/*
 * Asks the server to create a payment for one tariff and yields the confirmation URL, or null when
 * none comes back. invokeSuspend posts a JSON body with the device id and the tariff's SKU,
 * repeats the same post once if the first answer is missing or not ok, and then reads
 * confirmation_url from the answer. It never suspends, so both posts and the parsing happen inside
 * one invokeSuspend call.
 */
package app.ui3;

import android.content.Context;

import org.json.JSONObject;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CreatePaymentCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context context;
    public final Tariff product;

    public CreatePaymentCoroutine(Context context, Tariff product, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.product = product;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new CreatePaymentCoroutine(this.context, this.product, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {

        return ((CreatePaymentCoroutine) create(
                (CoroutineScope) scope,
                (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {

            ResultKt.throwOnFailure(result);

            String deviceId =
                    ServerApi.INSTANCE.deviceId(this.context);

            String sku =
                    this.product.getSku();

            JSONObject payload = new JSONObject();

            payload.put("device", deviceId);
            payload.put("sku", sku);

            // --- первая попытка
            JSONObject response =
                    ServerApi.INSTANCE.postJson("/api/apk/pay/create", payload);

            // A null answer and one whose ok field is false or absent both count as failure; an
            // exception from postJson is not retried but goes straight to the catch.
            if (response == null || !response.optBoolean("ok", false)) {

                // --- retry
                response =
                        ServerApi.INSTANCE.postJson("/api/apk/pay/create", payload);
            }

            if (response == null || !response.optBoolean("ok", false)) {
                return null;
            }

            String confirmationUrl =
                    response.optString("confirmation_url", "");

            // An empty confirmation_url counts as failure: an answer of {"ok":true} with no URL
            // makes optString return "" and so the result is null.
            if (confirmationUrl.length() != 0) {
                return confirmationUrl;
            }

            return null;
        } catch (Throwable thrown) {
            // The sneakyThrow helper throws by itself, so the original Throwable leaves unchanged
            // and the throw keyword here only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
