/*
 * Stand-in for the maker's REST client library, which is not served anywhere reachable: the
 * cities that a company delivers to.
 */
package com.blueplustechnologies.core.service.api.v1;

import com.blueplustechnologies.core.model.City;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CityService extends ApiService {

    public Collection<City> getCitiesFromCountryAndCompany(Integer countryId, Integer companyId) {
        City[] cities = restTemplate.getForObject(url("/cities?country={country}&company={company}"),
                City[].class, countryId, companyId);
        return new ArrayList<City>(Arrays.asList(cities));
    }
}
