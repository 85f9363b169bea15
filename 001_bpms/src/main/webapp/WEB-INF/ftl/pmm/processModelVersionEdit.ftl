<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign pm = action.processModel>
<@l.page title=pm.processModelInfo.name + pm.versionForView>
<#-- The model editor: the model XML in a text area. Saving validates it first and refuses a model with errors. -->
<form id="editor" method="post" action="${base}/API/PMM/ProcessModelVersion/update">
<input type="hidden" name="processModelId" value="${pm.id?c}">
<p><textarea id="processModelXml" name="processModelXml" rows="30" cols="120"></textarea></p>
<div id="modelErrors" class="error" hidden></div>
<p><input type="button" id="validate" value="${action.getText("label.pmm.ProcessModelVersion.validate")}">
<input type="submit" value="${action.getText("label.pmm.save")}"></p>
<#if pm.nodes?has_content>
<p><label>${action.getText("label.pmm.WorkitemFormPreview.node")} <select name="nodeId">
<#list pm.nodes as n><#if n.nodeType.name() == "ACTIVITY"><option value="${n.id?c}">${(n.name!)?html}</option></#if></#list>
</select></label>
<input type="submit" formaction="${base}/PMM/WorkitemFormPreview/putProcessModel" formtarget="_blank" value="${action.getText("label.pmm.WorkitemFormPreview.preview")}"></p>
</#if>
</form>
<p><a href="${base}/PMM/ProcessModel/view?processModelId=${pm.id?c}">${action.getText("label.pmm.back")}</a></p>
<script>
(function () {
  var base = "${base?js_string}", form = document.getElementById("editor");
  var xml = document.getElementById("processModelXml"), errors = document.getElementById("modelErrors");
  fetch(base + "/API/PMM/ProcessModelVersion/viewXml?processModelId=${pm.id?c}", {credentials: "same-origin"})
    .then(function (r) { return r.text(); }).then(function (t) { xml.value = t; });
  // Posts the XML to validateXml and shows the errors it returns; resolves to true when there are none.
  function validate() {
    return fetch(base + "/API/PMM/ProcessModelVersion/validateXml", {method: "POST", credentials: "same-origin",
        body: new URLSearchParams({processModelXml: xml.value})})
      .then(function (r) { return r.text(); })
      .then(function (t) {
        var doc = new DOMParser().parseFromString(t, "application/xml"), lines = [];
        Array.prototype.forEach.call(doc.querySelectorAll("model-error, node-error"), function (e) {
          var node = e.getAttribute("node-id"), m = e.querySelector("message");
          lines.push((node ? node + ": " : "") + (m ? m.textContent : e.getAttribute("error-code")));
        });
        errors.textContent = "";
        lines.forEach(function (s) { var d = document.createElement("div"); d.textContent = s; errors.appendChild(d); });
        errors.hidden = lines.length == 0;
        return lines.length == 0;
      });
  }
  document.getElementById("validate").onclick = function () {
    validate().then(function (ok) { if (ok) { alert("${action.getText("message.pmm.ProcessModelVersion.valid")?js_string}"); } });
  };
  form.onsubmit = function (event) {
    if (event.submitter && event.submitter.hasAttribute("formaction")) { return true; }
    event.preventDefault();
    validate().then(function (ok) {
      if (!ok) { return; }
      fetch(form.action, {method: "POST", credentials: "same-origin", body: new URLSearchParams(new FormData(form))})
        .then(function (r) {
          if (r.ok) { location.href = base + "/PMM/ProcessModel/view?processModelId=${pm.id?c}"; }
          else { errors.textContent = "${action.getText("message.pmm.ProcessModelVersion.saveFailed")?js_string}"; errors.hidden = false; }
        });
    });
  };
})();
</script>
</@l.page>
