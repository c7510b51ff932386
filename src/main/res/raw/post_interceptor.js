// Injected by JsBridge after each page load: reports form submits, AJAX calls and link taps to
// the app's "interception" object. customSubmit's second argument is the form's fields as a JSON
// object and its third the HTTP method, as BaseWebViewClient.prepareFormRequest reads them.
(function() {
    if (!window.interception || window.kgoInterceptorInstalled) {
        return;
    }
    window.kgoInterceptorInstalled = true;

    function reportSubmit(form) {
        var fields = {};
        for (var i = 0; i < form.elements.length; i++) {
            var field = form.elements[i];
            if (field.name && !field.disabled
                    && !((field.type == "checkbox" || field.type == "radio") && !field.checked)) {
                fields[field.name] = field.value;
            }
        }
        window.interception.customSubmit(form.action, JSON.stringify(fields),
                (form.method || "GET").toUpperCase(), form.target || "");
    }

    document.addEventListener("submit", function(event) {
        reportSubmit(event.target);
    }, true);
    var submit = HTMLFormElement.prototype.submit;
    HTMLFormElement.prototype.submit = function() {
        reportSubmit(this);
        return submit.apply(this, arguments);
    };

    var open = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function(method) {
        window.interception.customAjax(String(method).toUpperCase());
        return open.apply(this, arguments);
    };

    document.addEventListener("click", function(event) {
        var link = event.target.closest ? event.target.closest("a[href]") : null;
        if (link) {
            window.interception.customLinkClick(link.href);
        }
    }, true);
})();
