package com.obmevan.agents.hardware.web.vos;

import com.obmevan.cattura_commons.vos.parsing.Parameters;

import java.util.Map;

/**
 * The query and form fields of a request (the first value of a repeated field).
 */
public class RequestParameters extends Parameters {

    /**
     * Takes the field map as built, one value per name, for example by
     * RequestResponseHelper.parameters().
     */
    public RequestParameters(Map<String, ?> values) {
        super(values);
    }
}
