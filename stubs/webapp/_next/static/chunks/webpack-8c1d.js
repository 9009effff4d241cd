// webpack runtime: maps lazily loaded chunk ids to their files.
(function(){var files={41:"static/chunks/report-9d4e.js"},css={41:"static/css/report-77aa.css"};
self.__chunkUrl=function(id){return "/_next/"+files[id]};self.__cssUrl=function(id){return "/_next/"+css[id]};})();
