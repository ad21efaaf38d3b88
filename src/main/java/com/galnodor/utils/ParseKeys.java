/*
 * Constants shared by screens, background work and the backend: class and field names used in
 * queries, a service type, and the keys of broadcasts, Intent extras and saved state. Keys are
 * matched as exact strings. Changing a value here therefore breaks the match with backend rows and
 * with any code that uses the same literal.
 */
package com.galnodor.utils;

/**
 * Names of the backend's classes and fields, of the broadcast actions and of the Intent and
 * saved-state extras. The backend stand-in (stubs/parse-server) uses the same names.
 */
public final class ParseKeys {
    /**
     * Holds only static constants, and the private constructor stops instances from being created.
     */
    private ParseKeys() {}

    // classes
    public static final String RACE_CLASS = "Corrida";
    /**
     * WalletActivity points its card query at this class, using the client id kept in
     * UserPreferences.
     */
    public static final String CLIENT_CLASS = "Cliente";
    public static final String SERVICE_CLASS = "Servicos";
    public static final String COUPON_CLASS = "Cupom";
    public static final String PAYMENT_METHOD_CLASS = "MetodoPagamento";
    public static final String FLAG_CLASS = "Bandeira";
    public static final String RACE_STATUS_CLASS = "StatusCorrida";
    /**
     * Rows of this class carry the cliente pointer and the bandeira and ultimosDigitos fields that
     * WalletActivity reads.
     */
    public static final String CARD_CLASS = "Cartao";

    // ride fields
    public static final String RACE_CLIENT = "cliente";
    public static final String RACE_DRIVER = "taxista";
    public static final String RACE_STATUS = "status";
    public static final String RACE_COUPON = "cupom";
    public static final String RACE_SERVICE = "servico";
    public static final String RACE_PAYMENT_METHOD = "metodoPagamento";
    public static final String RACE_CARD = "cartao";
    /**
     * Same literal as the card brand field that WalletActivity reads, so ride rows and card rows
     * name the brand alike.
     */
    public static final String RACE_FLAG = "bandeira";
    public static final String RACE_REQUEST_ID = "requestId";
    public static final String RACE_ORIGIN_ADDRESS = "enderecoOrigem";
    public static final String RACE_ORIGIN_NUMBER = "numeroOrigem";
    public static final String RACE_ORIGIN_NEIGHBORHOOD = "bairroOrigem";
    public static final String RACE_ORIGIN_CITY = "cidadeOrigem";
    public static final String RACE_ORIGIN_LOCATION = "localizacaoOrigem";
    public static final String RACE_DESTINATION_ADDRESS = "enderecoDestino";
    public static final String RACE_DESTINATION_LOCATION = "localizacaoDestino";
    public static final String RACE_OBSERVATION = "observacao";
    public static final String RACE_DESTINATION_OBSERVATION = "observacaoDestino";
    public static final String RACE_COMPLEMENT = "complemento";
    public static final String RACE_ESTIMATED_PRICE = "valorEstimado";
    public static final String RACE_FEE = "tarifaDinamica";
    public static final String RACE_DISTANCE = "distancia";
    public static final String RACE_TIME = "tempo";
    public static final String RACE_ACCELERATED = "acelerada";

    // client fields
    public static final String CLIENT_CPF = "cpf";

    // service types
    public static final String SERVICE_TYPE_DELIVERY = "ENTREGA";

    // broadcast and Intent actions
    public static final String ACTION_RIDE_ACCEPTED = "rideAccepted";
    public static final String ACTION_MEETING_REQUEST = "meetingRequest";

    // Intent extras
    public static final String EXTRA_IS_REQUESTING = "isRequesting";
    /**
     * Sits beside EXTRA_IS_REQUESTING, which SearchNotifier sets to true on the intent that
     * reopens ConfirmarActivity.
     */
    public static final String EXTRA_REQUEST_HANDLED = "requestHandled";

    // saved instance state
    public static final String STATE_IS_REQUESTING = "state_is_requesting";
    /**
     * The state_ prefix keeps these Bundle keys apart from the extras above, so saved state and
     * launch intents never share a name.
     */
    public static final String STATE_RACE_ID = "state_race_id";
    public static final String STATE_RESUME_REQUEST = "state_resume_request";
    public static final String STATE_HAS_PROMOTION = "state_has_promotion";
    public static final String STATE_PROMOTION_ID = "state_promotion_id";
    public static final String STATE_VOUCHER_CODE = "state_voucher_code";
}
