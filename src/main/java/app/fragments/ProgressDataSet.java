package app.fragments;

import java.util.List;

import qf.m_2;

import r5.b_2;
import r5.c_2;

/**
 * Custom DataSet to add colors for each value
 */
public final class ProgressDataSet extends b_2 {

	public ProgressDataSet(final List<? extends c_2> values, final String label) {
		super((List) values, label);
	}

	@Override
	public int E(c_2 entry) {
		return super.E(entry);
	}

	@Override
	public int V(final int index) {
		int indicatorIndex;
		if (m_2.c(this.a(), "Home")) {
			Integer n;
			if (n(index).c() >= 70.0f) {
				n = this.a.get(2);
			} else if (n(index).c() >= 40.0f) {
				n = this.a.get(1);
			} else {
				n = this.a.get(0);
			}
			m_2.g(n, "{\n            when {\n   …r\n            }\n        }");
			indicatorIndex = n;
		} else if (m_2.c(this.a(), "Meals")) {
			Integer first = this.a.get(0);
			m_2.g(first, "{\n            mColors[0]\n        }");
			indicatorIndex = first;
		} else {
			Integer n2;
			if (n(index).c() >= 200.0f) {
				n2 = (Integer) this.a.get(3);
			}
			else if (n(index).c() >= 150.0f) {
				n2 = (Integer) this.a.get(2);
			}
			else if (n(index).c() >= 100.0f) {
				n2 = (Integer) this.a.get(1);
			}
			else {
				n2 = (Integer) this.a.get(0);
			}
			m_2.g(n2, "{\n            when {\n   …r\n            }\n        }");
			indicatorIndex = n2;
		}
		return indicatorIndex;
	}
}
