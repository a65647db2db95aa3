package app.ui3;

import android.content.Context;

import org.json.JSONObject;

/**
 * Requests a payment link for product. The result is the confirmation URL, or null when both
 * attempts fail or the URL is empty.
 */
public final class CreatePaymentCoroutine extends a5.i_2 implements h5.e_2 {
    public final Context context;
    public final Tariff product;

    public CreatePaymentCoroutine(Context context, Tariff product, Y4.d_2 continuation) {
        super(2, continuation);
        this.context = context;
        this.product = product;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 continuation) {
        return new CreatePaymentCoroutine(this.context, this.product, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {

        return ((CreatePaymentCoroutine) create(
                (r5.B_2) scope,
                (Y4.d_2) continuation)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {

            Z4.a_2 suspended =
                    Z4.a_2.COROUTINE_SUSPENDED;

            u0.c_2.i0(result);

            String deviceId =
                    ApiClient.deviceId(this.context);

            String sku =
                    this.product.sku;

            JSONObject payload = new JSONObject();

            payload.put("device", deviceId);
            payload.put("sku", sku);

            // --- первая попытка
            JSONObject response =
                    ApiClient.postJson("/api/apk/pay/create", payload);

            // Retries once on a null reply or when ok is not true, sending the same payload again.
            if (response == null || !response.optBoolean("ok", false)) {

                // --- retry
                response =
                        ApiClient.postJson("/api/apk/pay/create", payload);
            }

            // A failure after the retry yields null rather than an exception.
            if (response == null || !response.optBoolean("ok", false)) {
                return null;
            }

            String confirmationUrl =
                    response.optString("confirmation_url", "");

            // An empty confirmation_url counts as failure, so callers see either null or a
            // non-empty string.
            if (confirmationUrl.length() != 0) {
                return confirmationUrl;
            }

            return null;
        } catch (Throwable thrown) {
            // Exceptions from the network or JSON calls reach the coroutine's caller unwrapped,
            // checked ones included.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
