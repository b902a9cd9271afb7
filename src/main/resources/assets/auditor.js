// AccessFlow in-page auditor: AccessFlowSDK.audit() injects it and calls
// window.accessFlow.getLoadAudits(), which returns the rules that found something, keyed by rule id.
(function () {
    'use strict';

    function filled(value) {
        return value != null && String(value).trim() !== '';
    }

    function named(element, attributes) {
        return attributes.some(function (name) {
            return filled(element.getAttribute(name));
        });
    }

    // #id where the element has one, else a tag:nth-of-type path from html.
    function selectorOf(element) {
        if (element.id) {
            return '#' + CSS.escape(element.id);
        }
        var steps = [];
        for (var node = element; node && node !== document.documentElement; node = node.parentElement) {
            var index = 1;
            for (var sibling = node.previousElementSibling; sibling; sibling = sibling.previousElementSibling) {
                if (sibling.localName === node.localName) {
                    index++;
                }
            }
            steps.unshift(node.localName + ':nth-of-type(' + index + ')');
        }
        steps.unshift('html');
        return steps.join(' > ');
    }

    function all(selector) {
        return Array.prototype.slice.call(document.querySelectorAll(selector));
    }

    var rules = {
        'html-lang': {
            description: 'The html element must have a lang attribute.',
            find: function () {
                return filled(document.documentElement.getAttribute('lang')) ? [] : [document.documentElement];
            }
        },
        'document-title': {
            description: 'The document must have a non-empty title.',
            find: function () {
                return filled(document.title) ? [] : [document.querySelector('title') || document.documentElement];
            }
        },
        'image-alt': {
            description: 'Images must have alternative text, or alt="" when decorative.',
            find: function () {
                return all('img').filter(function (img) {
                    return !img.hasAttribute('alt') && !named(img, ['aria-label', 'aria-labelledby']);
                });
            }
        },
        'form-label': {
            description: 'Form fields must have a label.',
            find: function () {
                var unlabelled = ['hidden', 'submit', 'button', 'reset', 'image'];
                return all('input, select, textarea').filter(function (field) {
                    if (field.localName === 'input' && unlabelled.indexOf(field.type) >= 0) {
                        return false;
                    }
                    // labels holds both the labels whose for names the id and an enclosing label.
                    return !(field.labels && field.labels.length)
                        && !named(field, ['aria-label', 'aria-labelledby', 'title']);
                });
            }
        },
        'link-name': {
            description: 'Links must have discernible text.',
            find: function () {
                return all('a[href]').filter(function (link) {
                    var alts = Array.prototype.some.call(link.querySelectorAll('img'), function (img) {
                        return filled(img.getAttribute('alt'));
                    });
                    return !filled(link.textContent) && !named(link, ['aria-label']) && !alts;
                });
            }
        },
        'button-name': {
            description: 'Buttons must have discernible text.',
            find: function () {
                return all('button, input[type=button], input[type=submit], input[type=reset]').filter(function (button) {
                    return !filled(button.textContent) && !named(button, ['value', 'aria-label']);
                });
            }
        }
    };

    function getLoadAudits() {
        var audits = {};
        Object.keys(rules).forEach(function (id) {
            var found = rules[id].find();
            if (found.length) {
                audits[id] = {
                    description: rules[id].description,
                    elements: found.map(function (element) {
                        return { selector: selectorOf(element), html: element.outerHTML.slice(0, 200) };
                    })
                };
            }
        });
        return audits;
    }

    window.accessFlow = { getLoadAudits: getLoadAudits };
})();
