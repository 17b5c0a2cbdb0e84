// Stand-in for the app's API server, for tests and manual tries; NOT the real server.
// ReservationEndpoints: the reservation offer at a moment, computed from
// data().getJSONObject("reservations") (file data/reservations.json: offers by installation,
// weekday and time range; credit and voucher balances by person), and the payment page, a
// billing stand-in that only shows the order it was given: it takes no payment and always
// answers unpaid.
package stubs;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReservationEndpoints {
    private static final String[] OFFER_FIELDS = {"IDActividad", "Actividad", "IDZona", "Zona",
            "Duraciones", "Articulos", "Tarjeta", "Paypal", "Recepcion"};
    private static final String[] METHODS = {"Tarjeta", "Paypal", "Crédito", "Bonos", "En el complejo", "Gratuita"};

    private ReservationEndpoints() {
    }

    static void register(ApiServer s) {
        s.route("Reservas/GetReservaDetallada", ReservationEndpoints::offer);
        s.route("Pagos/PagoReserva", ReservationEndpoints::payment);
    }

    /**
     * ?idInstalacion&idPersona&fechaHora=yyyy-MM-ddTHH:mm:ss&secretKey : the offer whose weekday
     * (1 Monday .. 7 Sunday) and range [Desde, Hasta) hold that moment, with the person's
     * Credito and SesionesBono (0 if none); an empty body when there is no offer.
     */
    static Reply offer(Map<String, String> q, JSONObject data) throws Exception {
        String id = q.get("idInstalacion");
        if (!Signer.valid(q.get("secretKey"), id)) {
            return Reply.status(401, "");
        }
        LocalDateTime moment = LocalDateTime.parse(q.get("fechaHora"));
        LocalTime time = moment.toLocalTime();
        JSONObject reservations = data.getJSONObject("reservations");
        JSONArray offers = reservations.getJSONArray("ofertas");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            if (!id.equals(String.valueOf(o.getInt("IDInstalacion")))
                    || !has(o.getJSONArray("Dias"), moment.getDayOfWeek().getValue())
                    || time.isBefore(LocalTime.parse(o.getString("Desde")))
                    || !time.isBefore(LocalTime.parse(o.getString("Hasta")))) {
                continue;
            }
            JSONObject reply = new JSONObject(o, OFFER_FIELDS);
            reply.put("FechaHoraDeseada", moment.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            reply.put("Credito", 0).put("SesionesBono", 0);
            JSONArray balances = reservations.getJSONArray("saldos");
            for (int j = 0; j < balances.length(); j++) {
                JSONObject b = balances.getJSONObject(j);
                if (id.equals(String.valueOf(b.getInt("IDInstalacion")))
                        && String.valueOf(b.getInt("IDPersona")).equals(q.get("idPersona"))) {
                    reply.put("Credito", b.getDouble("Credito")).put("SesionesBono", b.getDouble("SesionesBono"));
                }
            }
            return Reply.json(reply);
        }
        return Reply.text("");
    }

    private static boolean has(JSONArray values, int value) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            if (values.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * ?tipoDePago&idInstalacion&idActividad&idPersona&idTipoCliente&fechaHoraDeseada&duracion&IDZona
     * &idArticulos&importeTotal&secretKey : an HTML page listing the order; always "Pendiente de pago".
     */
    static Reply payment(Map<String, String> q, JSONObject data) {
        if (!Signer.valid(q.get("secretKey"), q.get("idInstalacion"))) {
            return Reply.status(401, "");
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Pedido de reserva</h1><table>");
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!"secretKey".equals(e.getKey())) {
                html.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("</td></tr>");
            }
        }
        int method;
        try {
            method = Integer.parseInt(q.get("tipoDePago"));
        } catch (NumberFormatException e) {
            method = -1;
        }
        html.append("</table><p>Forma de pago: ")
                .append(method >= 0 && method < METHODS.length ? METHODS[method] : "desconocida")
                .append("</p><p>Estado: Pendiente de pago</p></body></html>");
        return new Reply(200, html.toString(), "text/html; charset=utf-8");
    }
}
