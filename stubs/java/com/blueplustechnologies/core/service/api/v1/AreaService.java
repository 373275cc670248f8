/*
 * Stand-in for the maker's REST client library, which is not served anywhere reachable: the
 * areas of a city that a company delivers to.
 */
package com.blueplustechnologies.core.service.api.v1;

import com.blueplustechnologies.core.model.Area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class AreaService extends ApiService {

    public Collection<Area> getAreasFromCompanyAndCity(Integer companyId, Integer cityId) {
        Area[] areas = restTemplate.getForObject(url("/areas?company={company}&city={city}"),
                Area[].class, companyId, cityId);
        return new ArrayList<Area>(Arrays.asList(areas));
    }
}
