// Evaluated by APIPlugin when the API is built, with require, builder (the APIBuilder) and LOGGER; it adds no API method.
var facade = require('facade');
var groups = builder.getGroups();
var names = [];
for (var i = 0; i < groups.size(); i++) {
    names.push(groups.get(i).getName() + ' ' + groups.get(i).getVersion());
}
LOGGER.info('configurationApi.js: API groups ' + names.join(', ') + '; host facade ' + (facade.hasProxy('CaptureSessionProxy') ? 'ready' : 'incomplete'));
