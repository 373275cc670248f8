/*
 * Stand-in for the maker's REST client library, which is not served anywhere reachable: the
 * customer's profile.
 */
package com.blueplustechnologies.core.service.api.v1;

import com.blueplustechnologies.core.model.Customer;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

public class CustomerService extends ApiService {

    /** The customer as the server stores it after the update. */
    public Customer updateCustomerProfile(Customer customer) {
        return restTemplate.exchange(url("/customers/{id}"), HttpMethod.PUT, new HttpEntity<Customer>(customer),
                Customer.class, customer.getId()).getBody();
    }
}
