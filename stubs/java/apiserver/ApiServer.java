/*
 * Stand-in for the ordering API's server, which can't be had here: a small HTTP server on the
 * JDK's com.sun.net.httpserver that holds in memory what a seed JSON file gives (stubs/seed.json)
 * and answers the calls that the REST client in stubs/ makes, under /api/v1.
 */
package apiserver;

import com.blueplustechnologies.core.model.Address;
import com.blueplustechnologies.core.model.Area;
import com.blueplustechnologies.core.model.City;
import com.blueplustechnologies.core.model.Company;
import com.blueplustechnologies.core.model.Customer;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /** What the server holds; the seed file has the same form. */
    public static class Data {
        public Company company;
        /** Cities by "countryId:companyId". */
        public Map<String, List<City>> cities;
        /** Areas by "companyId:cityId". */
        public Map<String, List<Area>> areas;
        public List<Customer> customers;
    }

    public final Data data;
    private final HttpServer server;
    private final Gson gson = new Gson();

    /** Starts the server on 127.0.0.1 and the given port (0 picks a free one). */
    public ApiServer(String seedFile, int port) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", exchange -> {
            try {
                synchronized (data) {
                    handle(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The root URL that the REST client's "api.url" takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
        Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        String method = exchange.getRequestMethod();
        if (path[0].equals("cities") && method.equals("GET")) {
            reply(exchange, 200, data.cities.getOrDefault(query.get("country") + ":" + query.get("company"),
                    Collections.<City>emptyList()));
        } else if (path[0].equals("areas") && method.equals("GET")) {
            reply(exchange, 200, data.areas.getOrDefault(query.get("company") + ":" + query.get("city"),
                    Collections.<Area>emptyList()));
        } else if (path[0].equals("customers") && path.length > 1 && customer(path[1]) != null) {
            Customer customer = customer(path[1]);
            if (path.length == 2 && method.equals("PUT")) {
                Customer profile = read(exchange, Customer.class);
                customer.setFirstName(profile.getFirstName());
                customer.setLastName(profile.getLastName());
                customer.setEmail(profile.getEmail());
                customer.setPhone(profile.getPhone());
                reply(exchange, 200, customer);
            } else if (path.length == 3 && path[2].equals("addresses") && method.equals("GET")) {
                List<Address> addresses = new ArrayList<>(customer.getAddresses());
                int size = Integer.parseInt(query.getOrDefault("size", "20"));
                int from = Math.min(addresses.size(), Integer.parseInt(query.getOrDefault("page", "0")) * size);
                reply(exchange, 200, addresses.subList(from, Math.min(addresses.size(), from + size)));
            } else if (path.length == 3 && path[2].equals("addresses") && method.equals("POST")) {
                Address address = read(exchange, Address.class);
                address.setId(nextAddressId());
                customer.getAddresses().add(address);
                reply(exchange, 201, address);
            } else {
                reply(exchange, 404, null);
            }
        } else if (path[0].equals("addresses") && path.length == 2 && owner(path[1]) != null) {
            Customer owner = owner(path[1]);
            Address address = address(owner, path[1]);
            if (method.equals("DELETE")) {
                owner.getAddresses().remove(address);
                reply(exchange, 204, null);
            } else if (method.equals("PUT")) {
                address.setAddressFields(read(exchange, Address.class).getAddressFields());
                reply(exchange, 200, address);
            } else {
                reply(exchange, 404, null);
            }
        } else {
            reply(exchange, 404, null);
        }
    }

    private Customer customer(String id) {
        for (Customer customer : data.customers) {
            if (String.valueOf(customer.getId()).equals(id)) {
                return customer;
            }
        }
        return null;
    }

    /** The customer that holds the address with this id. */
    private Customer owner(String addressId) {
        for (Customer customer : data.customers) {
            if (address(customer, addressId) != null) {
                return customer;
            }
        }
        return null;
    }

    private Address address(Customer customer, String id) {
        for (Address address : customer.getAddresses()) {
            if (String.valueOf(address.getId()).equals(id)) {
                return address;
            }
        }
        return null;
    }

    private int nextAddressId() {
        int max = 0;
        for (Customer customer : data.customers) {
            for (Address address : customer.getAddresses()) {
                max = Math.max(max, address.getId());
            }
        }
        return max + 1;
    }

    private <T> T read(HttpExchange exchange, Class<T> type) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), type);
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
