/*
 * Describes each parameter of a reflected method as a record of its declared type, the name Paramo
 * resolves for it, and its annotations. The reflection arrays and the Paramo result are walked in
 * step by index.
 */
package com.obmevan.agents.hardware.api.vos.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.beans.ConstructorProperties;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jodd.paramo.MethodParameter;
import jodd.paramo.Paramo;

import lombok.Data;

public class ParameterHelper
{
    private final Method _method;

    public ParameterHelper(final Method $method)
    {
        _method = $method;
    }


    public List<Parameter> getParameters()
    {
        final List<Parameter>       parameters  = Lists.newArrayList();
        final MethodParameter[]     names       = Paramo.resolveParameters(_method);
        final Annotation[][]        annotations = _method.getParameterAnnotations();
        final Class<?>[]            types       = _method.getParameterTypes();

        // The loop runs once per entry in the annotation array, which has one entry per parameter,
        // so Paramo must resolve a name for every parameter, since names is indexed in step.
        for (int $i = 0; $i < annotations.length; $i++)
        {
            parameters.add(new Parameter(types[$i], names[$i].getName(), Arrays.asList(annotations[$i])));
        }

        // The list is returned as an immutable copy, so callers cannot add or remove entries.
        return ImmutableList.copyOf(parameters);
    }

    @Data
    public static class Parameter
    {
        private final Class<?>           _type;
        private final String             _name;
        private final List<Annotation>   _annotations;

        @ConstructorProperties({"type", "name", "annotations"})
        public Parameter(final Class<?> $type, final String $name, final List<Annotation> $annotations)
        {
            _type = $type;
            _name = $name;
            _annotations = $annotations;
        }
    }
}
