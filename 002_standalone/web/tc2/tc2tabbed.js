// The buttons of the phrase search results page (/tc2/Search), which calls
// ourOnDOMReady('phrSrchRslt') once YUI's onDOMReady fires.

function ourOnDOMReady(page) {
    if (page != 'phrSrchRslt') return;
    var form = document.getElementById('exportForm');
    var Event = YAHOO.util.Event;

    // the checkboxes of the listed phrases
    function phraseBoxes() {
        return YAHOO.util.Dom.getElementsBy(function (el) { return el.name == 'phrases'; }, 'input', form);
    }

    Event.on('selectall', 'click', function () {
        var boxes = phraseBoxes();
        for (var i = 0; i < boxes.length; i++) boxes[i].checked = this.checked;
    });

    // the form posts the checked phrases to Export in the chosen format
    function exportAs(type) {
        return function () {
            form.elements['export'].value = type;
            form.submit();
        };
    }
    Event.on('bexphtml', 'click', exportAs('html'));
    Event.on('bexplatex', 'click', exportAs('latex'));
    Event.on('bexpxml', 'click', exportAs('xml'));

    // one "<Phrase>ID</Phrase>" line a checked phrase, as the desktop's "prepare for wiki" words it
    Event.on('bprepwiki', 'click', function () {
        var boxes = phraseBoxes(), lines = [];
        for (var i = 0; i < boxes.length; i++) {
            if (boxes[i].checked) lines.push('<Phrase>' + boxes[i].value + '</Phrase>');
        }
        var div = document.getElementById('wiki');
        if (!div) {
            div = document.createElement('div');
            div.id = 'wiki';
            div.innerHTML = '<p>Insert this inside a wiki article:</p><textarea readonly="readonly"></textarea>';
            this.parentNode.appendChild(div);
        }
        div.getElementsByTagName('textarea')[0].value = lines.join('\n');
    });
}
