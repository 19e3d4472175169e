/* Stand-in for the media-processing engine's service inspector (the real engine is not available here):
 * describes the @Processor.Factory.Service methods of a plug-in class. */
package com.obmevan.processor.engine.service;

import com.obmevan.share.processor.Processor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ServiceInspector {

    private ServiceInspector() {
    }

    /** The services of a plug-in: its public methods annotated @Processor.Factory.Service. */
    public static List<Service> servicesOf(Object plugin) {
        List<Service> services = new ArrayList<>();
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Processor.Factory.Service.class)) {
                services.add(new Service(method));
            }
        }
        return services;
    }

    public static class Service {
        private final String _name;
        private final String _description;
        private final List<Parameter> _parameters = new ArrayList<>();

        public Service(Method method) {
            _name = method.getName();
            _description = method.getAnnotation(Processor.Factory.Service.class).description();
            Class<?>[] types = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < types.length; i++) {
                String name = "arg" + i;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Processor.Factory.Service.Parameter) {
                        name = ((Processor.Factory.Service.Parameter) annotation).name();
                    }
                }
                _parameters.add(new Parameter(name, types[i].getSimpleName()));
            }
        }

        public String getName() {
            return _name;
        }

        public String getDescription() {
            return _description;
        }

        public List<Parameter> getParameters() {
            return _parameters;
        }

        public static class Parameter {
            private final String _name;
            private final String _type;

            Parameter(String name, String type) {
                _name = name;
                _type = type;
            }

            public String getName() {
                return _name;
            }

            /** The simple name of the parameter's Java type. */
            public String getType() {
                return _type;
            }
        }
    }
}
