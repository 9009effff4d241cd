(self.webpackChunk=self.webpackChunk||[]).push([[744],{}]);document.documentElement.dataset.app="ready";
