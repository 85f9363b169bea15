<#-- My tasks: the tasks offered to me (accept one, or several at once through /API/PE/Workitem/batchAccept), and the
     tasks allocated to me and my team tasks. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("menu.pe.Workitem")>
<h2>${action.getText("label.pe.Workitem.offered")}</h2>
<div id="offered">
<@pe.workitemTable action.offeredWorkitems/>
</div>
<#if action.offeredWorkitems?has_content>
<p><button type="button" onclick="peBatchAccept()">${action.getText("label.pe.Workitem.batchAccept")}</button> <span id="batchAcceptResult"></span></p>
<script>
function peBatchAccept() {
  var ids = [];
  Array.prototype.forEach.call(document.querySelectorAll("#offered tr.workitem"), function (row) { ids.push("workitemIds=" + row.getAttribute("data-id")); });
  var request = new XMLHttpRequest();
  request.open("POST", "${pe.base}/API/PE/Workitem/batchAccept");
  request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
  request.onload = function () { location.reload(); };
  request.send(ids.join("&"));
}
</script>
</#if>
<h2>${action.getText("label.pe.Workitem.allocated")}</h2>
<div id="allocated">
<@pe.workitemTable action.workitems/>
</div>
</@l.page>
