(self.webpackChunk=self.webpackChunk||[]).push([[41],{}]);
