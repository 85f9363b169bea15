<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign form = action.model>
<#-- The preview of a task form of the model being edited: the designed HTML form, its placeholders data-title and
     data-<number> filled with the fields, when there is one; else the standard form -->
<#macro field d><#if d.accessibility.writable><input type="text" name="${d.fieldName?html}" value="${(d.input!)?html}"><#else>${(d.input!)?html}</#if></#macro>
<@l.page title=action.getText("label.pmm.WorkitemFormPreview.preview") + " - " + form.taskName>
<#if action.formDesign.body??>
<#if action.formDesign.style??><style>${action.formDesign.style}</style></#if>
<div id="formDesign">${action.formDesign.body}</div>
<div id="fields" hidden>
<span data-for="data-title">${(form.title!)?html}</span>
<#list form.data?values as d><#if d.accessibility.readable || d.accessibility.writable><span data-for="data-${d.processDataDefinitionNumber?c}"><@field d/></span></#if></#list>
</div>
<script>
Array.prototype.forEach.call(document.querySelectorAll("#fields [data-for]"), function (f) {
  var place = document.getElementById(f.getAttribute("data-for"));
  if (place) { place.appendChild(f); }
});
</script>
<#else>
<table id="formData">
<tr><th>${action.getText("taskForm.title")}</th><td>${(form.title!)?html}</td></tr>
<#list form.data?values as d><#if d.accessibility.readable || d.accessibility.writable>
<tr><th>${(d.name!)?html}<#if d.required> *</#if></th><td><@field d/></td></tr>
</#if></#list>
</table>
</#if>
<#if form.flows?has_content>
<p><#list form.flows as f><label><input type="radio" name="flow" value="${f.toNode.id?c}"> ${(f.name!)?html}</label> </#list></p>
</#if>
<p><input type="submit" value="${action.getText("label.pmm.WorkitemFormPreview.submit")}" disabled></p>
</@l.page>
