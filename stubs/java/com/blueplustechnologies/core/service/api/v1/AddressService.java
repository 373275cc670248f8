/*
 * Stand-in for the maker's REST client library, which is not served anywhere reachable: a
 * customer's delivery addresses.
 */
package com.blueplustechnologies.core.service.api.v1;

import com.blueplustechnologies.core.model.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpStatusCodeException;

public class AddressService extends ApiService {

    /** The HTTP status of the delete, error statuses included. */
    public Integer deleteAddressByID(Integer id) {
        try {
            return restTemplate.exchange(url("/addresses/{id}"), HttpMethod.DELETE, null, Void.class, id)
                    .getStatusCode().value();
        } catch (HttpStatusCodeException e) {
            return e.getStatusCode().value();
        }
    }

    public Collection<Address> findAddresses(int page, int size, Integer customerId) {
        Address[] addresses = restTemplate.getForObject(url("/customers/{id}/addresses?page={page}&size={size}"),
                Address[].class, customerId, page, size);
        return new ArrayList<Address>(Arrays.asList(addresses));
    }

    public Address createAddress(Integer customerId, Address address) {
        return restTemplate.postForObject(url("/customers/{id}/addresses"), address, Address.class, customerId);
    }

    public Address updateAddress(Address address) {
        return restTemplate.exchange(url("/addresses/{id}"), HttpMethod.PUT, new HttpEntity<Address>(address),
                Address.class, address.getId()).getBody();
    }
}
