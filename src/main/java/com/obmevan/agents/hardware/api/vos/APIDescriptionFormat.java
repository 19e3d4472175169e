/*
 * Renders an APIBuilder's API description in some format. FORMATS is a shared, mutable,
 * insertion-ordered map from string keys to formats, and each format names its content type.
 */
package com.obmevan.agents.hardware.api.vos;

import com.obmevan.agents.hardware.api.vos.version.Version;
import com.google.common.collect.Maps;

import java.util.Map;

public interface APIDescriptionFormat
{
    Map<String, APIDescriptionFormat> FORMATS = Maps.newLinkedHashMap();

    String contentType();

    String describe(APIBuilder builder, Version version, String name, Map<String, Object> config);
}
